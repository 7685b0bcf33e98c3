/*
 * Parses XML text with dom4j and converts the root element's children into a JSONObject. A leaf
 * child maps to its text, and a repeated leaf name keeps the last value. A child that has children
 * is converted recursively and appended to an array under its name. For example,
 * <r><a>1</a><b><c>2</c></b><b><c>3</c></b></r> gives {"a":"1","b":[{"c":"2"},{"c":"3"}]}.
 * Attributes are never read.
 */
package link.qingzhou.commons.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * XML 转 JSON: 根元素的子元素为键; 叶子元素为字符串, 有子元素的元素收进同名 JSONArray
 */
public class XmlTools {

    public static JSONObject documentToJSONObject(String xml) throws DocumentException {
        Document document = DocumentHelper.parseText(xml);
        return elementToJSONObject(document.getRootElement());
    }

    private static JSONObject elementToJSONObject(Element node) {
        JSONObject result = new JSONObject();
        List<Element> children = node.elements();
        for (Element child : children) {
            if (child.elements().isEmpty()) {
                result.put(child.getName(), child.getText());
            } else {
                JSONArray array = result.getJSONArray(child.getName());
                if (array == null) {
                    array = new JSONArray();
                    result.put(child.getName(), array);
                }
                array.add(elementToJSONObject(child));
            }
        }
        return result;
    }
}
