/*
 * Consumes the body of the device event stream. Multipart data is collected into a text buffer,
 * split on the MIME boundary, and each VisitorEvent JSON part is paired with its picture part. The
 * picture is uploaded to the server and a VisitorMessageDO row is inserted. The body type is
 * decided once from the response headers in onResponseReceived, and only multipart bodies are
 * processed by onByteReceived. The unprocessed tail, the last JSON object and the pending image
 * bytes persist across chunks. buildResult yields TRUE once the response ends, which is the value
 * longLink's future returns.
 */
package link.qingzhou.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;

import link.qingzhou.entity.VisitorMessageDO;
import link.qingzhou.mapper.VisitorDOMapper;

import org.apache.commons.codec.Charsets;
import org.apache.http.HttpResponse;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.client.methods.AsyncByteConsumer;
import org.apache.http.protocol.HttpContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * @description 异步调用监听海康设备长连接返回信息
 */
public class ResponseConsumer extends AsyncByteConsumer<Boolean> {
    private VisitorDOMapper visitorDOMapper;
    /**
     * Holds "multipart", "xml" or "json" as detected from the headers, and stays unset when none
     * of these match.
     */
    public String type;
    private String contentType = "";
    private String baseUrl;
    /**
     * Pending picture bytes. An empty array means no picture is waiting.
     */
    private  byte[] bytes = new byte[0];
    //根据需求判断 长连接是否需要停止 这里true时控制长连接终止
    private boolean stopLink = false;
    //先把多个2进制流转成字符串 然后进行拼接、分割、验证后、再转化成2进制
    private  String content = "";
    /**
     * The most recently parsed JSON part, kept until a later JSON part replaces it.
     */
    private JSONObject jsonObject = null;
    /**
     * Length of "--MIME_boundary" (15 characters) plus the following "\r\n" (2 characters).
     */
    public final static int SEPARATOR_LENGTH = 17;
    private String mac;

    public ResponseConsumer(String mac, VisitorDOMapper visitorDOMapper,String baseUrl) {
        this.mac=mac;
        this.baseUrl=baseUrl;
        this.visitorDOMapper =visitorDOMapper;
    }

    //根据响应头判断返回数据的类型
    @Override
    protected void onResponseReceived(final HttpResponse response) {
        System.out.println("onResponseReceived");
        // The response text includes the headers, and the checks run in order, so text mentioning
        // both "multipart" and "json" is treated as multipart.
        String responseText = response.toString();
        if(responseText.contains("multipart")){
            type = "multipart";
        }else if(responseText.contains("xml")){
            type = "xml";
        }else if(responseText.contains("json")){
            type = "json";
        }
    }

    @Override
    protected void onByteReceived(ByteBuffer buf, IOControl ioControl) throws IOException {
        //根据数据回复的类型分别进行分割操作
        if(type.equals("multipart")) {
            // Copies the first buf.limit() bytes of the buffer's backing array.
            byte[] newArray = new byte[buf.limit()];
            System.arraycopy(buf.array(),0,newArray,0,buf.limit());
            // ISO-8859-1 maps each byte to exactly one character, so binary JPEG data survives
            // being joined as a String and comes back unchanged through getBytes(ISO_8859_1).
            String chunk = new String(newArray, Charsets.ISO_8859_1);
            //海康威视视频门禁会在推送信息前 推送一个Content-Length:xxx,这个要过滤掉进行处理
            if(!chunk.startsWith("Content-Length")){
                content = content+chunk;
                //判断是否存在结尾
                int lastIndex = content.lastIndexOf("--MIME_boundary");
                if (lastIndex != -1 && content.length() >= lastIndex + SEPARATOR_LENGTH){
                    // With content "A--MIME_boundary\r\nB", lastIndex is 1, dealStr is
                    // "A--MIME_boundary\r\n" and content keeps "B". A marker whose line break
                    // has not arrived yet waits for the next chunk.
                    String dealStr = content.substring(0,lastIndex+ SEPARATOR_LENGTH);
                    content = content.substring(lastIndex + SEPARATOR_LENGTH);
                    //进行分割
                    String[] parts = dealStr.split("--MIME_boundary\r\n");
                    for (String item:parts){
                        //过滤信息
                        if (item.contains("Content-Disposition")){
                            //分割处理数据
                            if (item.contains("application/json")){
                                // The JSON runs from the first "{" to the end of the part.
                                // Re-reading its ISO-8859-1 bytes as UTF-8 restores multibyte text
                                // such as Chinese names.
                                String substring = item.substring(item.indexOf("{"));
                                String json = new String(substring.getBytes(Charsets.ISO_8859_1), Charsets.UTF_8);
                                jsonObject = JSONObject.parseObject(json);
                            }else if (item.contains("image/jpeg")){
                                String[] img = item.split("Content-ID: Picture");
                                // Drops four characters after the Content-ID marker and the final
                                // two. For an img[1] of length 1006, characters 4 to 1003 remain,
                                // giving 1000 bytes.
                                String substring = img[1].substring(4, img[1].length() - 2);
                                bytes = substring.getBytes(Charsets.ISO_8859_1);
                            }
                            // jsonObject and bytes persist across parts and chunks, so an image
                            // part is matched with the last JSON part seen; stored image bytes are
                            // cleared so the next event waits for its own picture.
                            if (jsonObject.getString("eventType").equals("VisitorEvent")) {
                                // An event that reports "0" pictures is saved at once with no
                                // image. Any other count waits until a picture part has filled
                                // bytes.
                                if (jsonObject.getString("picturesNumber").equals("0")){
                                    bytes = new byte[0];
                                    insertInfo(bytes,jsonObject);
                                }else if (bytes.length>0){
                                    insertInfo(bytes,jsonObject);
                                    bytes = new byte[0];
                                }
                            }
                        }
                    }
                }
            }
        }else if (type.equals("xml") || type.equals("json")) {
        }
        //停止长连接
        if (stopLink) {
            buf.clear();//清空缓存
            this.close();
            stopLink = false;
        }
    }

    /**
     * Called when the body completes. This TRUE is the value future.get returns in longLink.
     */
    @Override
    protected Boolean buildResult(final HttpContext context) {
        return Boolean.TRUE;
    }

    /**
     * Posts the image as multipart field "image" and returns the "data" field when the response
     * code is 200, otherwise "". An empty array returns "" without sending any request.
     */
    public String uploadImg(byte[] byteArray){
        ByteArrayResource byteArrayResource = new ByteArrayResource(byteArray) {
            //ByteArrayResource为Resource接口的一个实现类
            //需要加上该类的getFilename()方法才能获取到文件名
            @Override
            public String getFilename() {
                // The multipart part needs a filename, so one is built from the current time in
                // milliseconds.
                return System.currentTimeMillis()+".jpeg";
            }
        };
        if (byteArray.length==0){
            return "";
        }
        String url ="http://"+baseUrl+"/article/upload/qnBucket/img?bucketName=img&filePath=icon/"+System.currentTimeMillis()+".jpeg";
        MultiValueMap<String, Object> dataMap = new LinkedMultiValueMap<String, Object>();
        dataMap.add("image", byteArrayResource);

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(dataMap, requestHeaders);

        RestTemplate restTemplate = new RestTemplate();
        JSONObject response = restTemplate.postForObject(url, requestEntity, JSONObject.class);
        if (response!=null && response.getIntValue("code")==200){
            return response.getString("data");
        }else {
            return "";
        }
    }
    /**
     * Uploads only when picturesNumber is "1". An upload exception is printed and leaves the image
     * URL empty, so the row is still inserted.
     */
    private void insertInfo(byte[] bytes,JSONObject info){
        String imgUrl ="";
        if (info.getString("picturesNumber").equals("1")){
            try {
                imgUrl = uploadImg(bytes);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // All visitor fields come from the nested "VisitorEvent" object inside the event JSON.
        JSONObject visitorEvent = JSONObject.parseObject(info.getString("VisitorEvent"));
        VisitorMessageDO visitorMessageDO = new VisitorMessageDO();

        // Records the time the event was received here, in epoch milliseconds as a string, rather
        // than any time sent by the device.
        visitorMessageDO.setDate(String.valueOf(System.currentTimeMillis()));
        visitorMessageDO.setUuid(visitorEvent.getString("uuid"));
        visitorMessageDO.setName(visitorEvent.getString("name"));
        visitorMessageDO.setIdNum(visitorEvent.getString("IDNum"));
        visitorMessageDO.setPhoneNo(visitorEvent.getString("phoneNo"));
        visitorMessageDO.setAddress(visitorEvent.getString("address"));
        visitorMessageDO.setVisitTime((java.sql.Date) visitorEvent.getSqlDate("visitTime"));
        visitorMessageDO.setLeaveTime((java.sql.Date) visitorEvent.getSqlDate("leaveTime"));
        visitorMessageDO.setReason(visitorEvent.getString("reason"));
        visitorMessageDO.setReceptionistName(visitorEvent.getString("receptionistName"));
        visitorMessageDO.setCustomInfoList(visitorEvent.getString("CustomInfoList"));
        visitorMessageDO.setPlateNo(visitorEvent.getString("plateNo"));
        visitorMessageDO.setBelongings(visitorEvent.getString("belongings"));
        visitorMessageDO.setRemark(visitorEvent.getString("remark"));
        visitorMessageDO.setReceptionistDepartment(visitorEvent.getString("receptionistDepartment"));
        visitorMessageDO.setImage(imgUrl);

        // Sex is stored as 0 for "male" and 1 for any other value. Register status is likewise 0
        // for "registered" and 1 otherwise.
        if (visitorEvent.getString("sex").equals("male")){
            visitorMessageDO.setSex(0);
        }else {
            visitorMessageDO.setSex(1);
        }
        if (visitorEvent.getString("registerStatus").equals("registered")){
            visitorMessageDO.setRegisterStatus(0);
        }else {
            visitorMessageDO.setRegisterStatus(1);
        }
        // Inserts one row per saved event, with no check for duplicates.
        visitorDOMapper.insert(visitorMessageDO);
    }
}
