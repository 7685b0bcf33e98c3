/*
 * Defines user roles as numeric codes with display messages, read through getValue and getMessage,
 * and maps a code back to its role.
 */
package link.qingzhou.constants;

public enum RoleEnum {
    ROLE_ADMIN(1,"超管"),
    ROLE_DEPT_MANAGER(2,"部门管理员"),
    ROLE_SCHOOL_MANAGER(3,"学校数据管理员"),
    ROLE_DORMITORY(4,"宿舍管理员"),
    ROLE_STUDENT(5,"学生"),
    ROLE_TEACHER(6,"教职工"),
    ROLE_STUDENT_PARENT(7,"家长"),
    ROLE_GATE_KEEPER(8,"门卫"),
    /**
     * The codes jump from 8 to 10, so no role uses 9.
     */
    ROLE_USER(10,"基本用户");

    private final Integer _code;
    private final String _message;

    private RoleEnum(Integer code, String message){
        _code = code;
        _message = message;
    }

    public Integer getValue() {
        return _code;
    }

    public String getMessage() {
        return _message;
    }

    /**
     * Returns the first role whose code matches, or null when none does; for example 7 gives
     * ROLE_STUDENT_PARENT.
     */
    public static RoleEnum getByCode(Integer _code){
        RoleEnum[] arr = RoleEnum.values();
        for (int i = 0; i < arr.length; i++) {
            if(arr[i].getValue() == _code){
                return arr[i];
            }
        }
        return null;
    }
}
