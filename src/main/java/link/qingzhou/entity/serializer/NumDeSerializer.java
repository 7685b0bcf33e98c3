/*
 * Turns a JSON value into an Integer or Long by reading it as a string and removing spaces first,
 * so " 12 34" becomes 1234.
 */
package link.qingzhou.entity.serializer;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;

import org.springframework.util.StringUtils;

public class NumDeSerializer implements ObjectDeserializer {

  public NumDeSerializer() {
  }

  @Override
  public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
    //读取所有的值,取出中间空格
    String value = parser.parseObject(String.class);
    if (value != null) {
      // Only the space character is stripped; tabs or other whitespace stay and then fail to
      // parse.
      value = value.replaceAll(" ", "");
    }

    Object result = null;

    // Null or empty input yields null, while non-numeric text makes the parse throw
    // NumberFormatException.
    if (!StringUtils.isEmpty(value)) {
      //如果是整形
      // Only Integer and Long targets are converted; any other field type gets null.
      if (Integer.class.getName().equals(type.getTypeName())) {
        result = Integer.parseInt(value);
        //如果是长整形
      } else if (Long.class.getName().equals(type.getTypeName())) {
        result = Long.parseLong(value);
      }
    }
    return (T) result;
  }

  @Override
  public int getFastMatchToken() {
    return 0;
  }
}
