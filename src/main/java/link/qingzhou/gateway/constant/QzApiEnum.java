/*
 * Catalog of nineteen cloud endpoints, each a path template paired with its HTTP method.
 * Placeholders such as {schoolId} must be filled by the caller. Entries without braces, such as
 * GET_BASE_USER_INFO, take no path variables.
 */
package link.qingzhou.gateway.constant;

import org.springframework.http.HttpMethod;

/**
 * 云端接口: 路径模板 ({userId}, {schoolId}, {deptId}) 与请求方法
 */
public enum QzApiEnum {
    GET_USRTMODEL("/user/{userId}/model", HttpMethod.GET),
    GET_BASE_USER_INFO("/user/list/baseUserInfos", HttpMethod.POST),
    GET_SCHOOL_BASE_USER_INFO("/user/list/school/baseUserInfos", HttpMethod.GET),
    FIND_USER_FACE("/face/list/userFaces", HttpMethod.POST),
    GET_SCHOOL_ALL_FACE("/face/list/school/{schoolId}/faces", HttpMethod.GET),
    GET_SCHOOL_USER_FACE_INFO("/face/list/school/{schoolId}/userFaceInfos", HttpMethod.GET),
    GET_USER_LOCATION("/locationCode/user/{userId}/locations", HttpMethod.GET),
    GET_DEVICE_BY_MAC("/device/get_device_with_mac", HttpMethod.POST),
    GET_SCHOOL_ALL_LOCATION("/locationCode/list/school/{schoolId}/locations", HttpMethod.GET),
    GET_SCHOOL_ALL_USER("/user/list/school/{schoolId}/users", HttpMethod.GET),
    FIND_USER_LOCATION("/locationCode/list/school/{schoolId}/userLocations", HttpMethod.POST),
    GET_SCHOOL_ALL_DEVICE("/device/list/school/devices", HttpMethod.GET),
    GET_SCHOOL_DEPT_TREE("/org/dept/tree", HttpMethod.GET),
    GET_DEPT_LOCATION_LOST("/org/dept/{deptId}/locations", HttpMethod.GET),
    SAVE_DEVICE("/device/save/school/{schoolId}/device", HttpMethod.POST),
    REPORT_RECORD("/record/save/entryRecords", HttpMethod.POST),
    TEMP_BATCH_USER("/temperature/save/batch/user", HttpMethod.POST),
    /**
     * The only entry that uses PUT.
     */
    SAVE_VISITOR("/visitor/save/visitorRecords", HttpMethod.PUT),
    /**
     * The path already ends in a fixed query string, so every upload targets face/tmp.jpeg in
     * bucket img, and any further parameter must be added with & rather than ?.
     */
    UPLOAD_IMG("/article/upload/qnBucket/img?bucketName=img&filePath=face/tmp.jpeg", HttpMethod.POST);

    private final String url;
    private final HttpMethod method;

    QzApiEnum(String url, HttpMethod method) {
        this.url = url;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }
}
