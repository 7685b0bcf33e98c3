/*
 * Department tree node; each node holds a list of child departments.
 */
package link.qingzhou.bo;

import java.util.List;

import lombok.Data;

@Data
public class DepartmentBO {

    private List<DepartmentBO> children;
}
