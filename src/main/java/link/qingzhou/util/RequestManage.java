/*
 * Calls a remote platform's HTTP API to read users, face photos, locations, devices, departments,
 * leave records and access rules, and to report entry records, temperatures and visitors. Most
 * query methods get a URL from a QzApiEnum entry through buildUrl and call HttpUtil.doExecute with
 * a body, URI variables and query parameters. They pass the CommonResult through checkResponse,
 * then parse the JSON it returns with fastjson into the wanted type. For these queries a null
 * return stands equally for a failed call, a non-200 code or empty data, while the report methods
 * return true only on code 200.
 */
package link.qingzhou.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import link.qingzhou.bo.DepartmentBO;
import link.qingzhou.bo.DeviceBO;
import link.qingzhou.bo.LocationCodeBO;
import link.qingzhou.bo.UserBO;
import link.qingzhou.bo.UserFaceBO;
import link.qingzhou.bo.UserForDeviceBO;
import link.qingzhou.bo.UserModel;
import link.qingzhou.bo.UserTemperatureDO;
import link.qingzhou.commons.response.CommonReturnType;
import link.qingzhou.commons.utils.IpUtil;
import link.qingzhou.dto.EntryRecordReqDTO;
import link.qingzhou.entity.GuardRuleDO;
import link.qingzhou.entity.LeaveInfoDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.entity.UserLocationDO;
import link.qingzhou.entity.VisitorMessageDO;
import link.qingzhou.gateway.constant.QzApiEnum;
import link.qingzhou.gateway.service.DeviceConfigService;
import link.qingzhou.gateway.service.NetworkStateService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * 请求管理类
 */
@Component
public class RequestManage {

	/**
	 * Shared by the static and the instance methods; checkResponse writes every failed result
	 * through it.
	 */
	private static final Logger logger = LoggerFactory.getLogger(RequestManage.class);
	
	@Autowired
	private NetworkStateService networkStateService;
	
	/**
	 * Directory where face photos are stored as <face id>.jpg. getUserFaceListByUserId uses it
	 * both to look for an existing copy and as the download target.
	 */
	@Value("${k12api.face-location}")
	private String localFacePath;
	
	/**
	 * This server's own port, placed in the face URL that replaces the remote one.
	 */
	@Value("${server.port}")
	private String serverPort;

	/**
	 * 根据用户id获取用户信息
	 */
	public UserBO getUserBOByUserId(Long userId) {
		// userId goes to HttpUtil as a URI variable, not as a body or query parameter.
		String url = buildUrl(QzApiEnum.GET_USRTMODEL.getUrl());
		Map<String, Long> uriVariables = Maps.newHashMap();
		uriVariables.put("userId", userId);
		HttpUtil.CommonResult commonResult = HttpUtil.doExecute(url, QzApiEnum.GET_USRTMODEL.getMethod(), null, uriVariables, null, HttpUtil.CommonResult.class);
		String response  = checkResponse(commonResult);
		if (!StringUtils.isEmpty(response)) {
			return JSONObject.parseObject(response, UserBO.class);
		}
		return null;
	}
	
	/**
	 * 获取用户信息
	 * @param userId
	 * @return
	 */
	public UserForDeviceBO getBaseUserInfo(Long userId, Long schoolId) {
		String url = buildUrl(QzApiEnum.GET_BASE_USER_INFO.getUrl());
		Map<String, Long> params = Maps.newHashMap();
		params.put("schoolId", schoolId);
		// The user id is sent as a one-element list in the body and schoolId as a query parameter,
		// so the server answers with an array.
		HttpUtil.CommonResult commonResult = HttpUtil.doExecute(url, QzApiEnum.GET_BASE_USER_INFO.getMethod(), Collections.singletonList(userId), null, params, HttpUtil.CommonResult.class);
		String response  = checkResponse(commonResult);
		if (!StringUtils.isEmpty(response)) {
			List<UserForDeviceBO> userForDeviceBOS =  JSONObject.parseArray(response, UserForDeviceBO.class);
			// An empty array gives null, just like a failed call; if the array holds several
			// users, only the first is returned.
			if (CollectionUtils.isEmpty(userForDeviceBOS)) {
				return null;
			}
			return userForDeviceBOS.get(0);
		}
		return null;
	}

	/**
	 * 获取学校中的所有用户
	 * @param schoolId
	 * @return
	 */
	public List<UserForDeviceDO> getBaseUserInfoBySchoolId(Long schoolId) {
		// schoolId is joined straight into the path instead of coming from the enum, and only the
		// enum's HTTP method is used; a null schoolId becomes the text "null" in the path.
		String url = buildUrl("/device/get/school/" + schoolId + "/userInfos");
		HttpUtil.CommonResult commonResult = HttpUtil.doExecute(url, QzApiEnum.GET_SCHOOL_BASE_USER_INFO.getMethod(), null, null, null, HttpUtil.CommonResult.class);
		String response  = checkResponse(commonResult);
		if (!StringUtils.isEmpty(response)) {
			return JSONObject.parseArray(response, UserForDeviceDO.class);
		}
		return null;
	}

	/**
	 * 获取学生或老师或教职工的人脸照片
	 * @param userId 学生或老师或教职工的userId
	 * @return
	 */
	public  List<UserFaceBO> getUserFaceListByUserId(Long userId) {
		String url = buildUrl(QzApiEnum.FIND_USER_FACE.getUrl());
		HttpUtil.CommonResult commonResult = HttpUtil.doExecute(url, QzApiEnum.FIND_USER_FACE.getMethod(), Collections.singletonList(userId), null, null, HttpUtil.CommonResult.class);
		String response  = checkResponse(commonResult);
		if (!StringUtils.isEmpty(response)) {
			List<UserFaceBO> userFaceBOS =  JSONObject.parseArray(response, UserFaceBO.class);
			// Each face is matched to a local file named by the face id, not the user id, so two
			// photos of one user do not overwrite each other.
			userFaceBOS.forEach(item -> {
				//本地是否已下载照片
				String separator = System.getProperty("file.separator");
				// For example, with localFacePath /data/face and face id 15 on a '/' system, the
				// file checked is /data/face/15.jpg.
				File existsFace = new File(localFacePath + separator + item.getId() + ".jpg");
				if (existsFace.exists()) {
					logger.info("学生{}照片本地已存在，不下载", item.getUserId());
					item.setFacePath(existsFace.getAbsolutePath());
					item.setUserfaceImg("http://" + IpUtil.getConnectionIp() + ":" + serverPort
							+ "/device/face/" + item.getUserId());
				} else {
					logger.info("下载人脸{}照片到本地", item.getUserId());
					// On failure the download returns null, and the item keeps its remote URL and
					// gets no facePath.
					File file = FileUtils.downloadFaceByUrl(item.getUserfaceImg(), "jpg", localFacePath, item.getId() + "." + "jpg");
					if (file != null) {
						item.setFacePath(file.getAbsolutePath());
						// The remote URL must be copied into sourcefaceImg before userfaceImg is
						// overwritten on the next line, or it would be lost.
						item.setSourcefaceImg(item.getUserfaceImg());
						item.setUserfaceImg("http://" + IpUtil.getConnectionIp() + ":" + serverPort
								+ "/device/face/" + item.getUserId());
					}
				}
			});
			return userFaceBOS;
		}
		return null;
	}
	
	/**
	 * 获取学校所有的学生/老师/教职工的人脸信息
	 * @param schoolId 学校id(必传)
	 * @return
	 */
	public  List<UserFaceBO> getSchoolAllFace(Long schoolId) {
		String url = buildUrl(QzApiEnum.GET_SCHOOL_ALL_FACE.getUrl());
		Map<String, Long> uriVariables = Maps.newHashMap();
		uriVariables.put("schoolId", schoolId);
		HttpUtil.CommonResult commonResult = HttpUtil.doExecute(url, QzApiEnum.GET_SCHOOL_ALL_FACE.getMethod(), null, uriVariables, null, HttpUtil.CommonResult.class);
		String response  = checkResponse(commonResult);
		if (!StringUtils.isEmpty(response)) {
			return JSONObject.parseArray(response, UserFaceBO.class);
		}
		return null;
	}
	
	/**
	 * 获取学校中符合检索条件的所有用户信息
	 * @param schoolId 学校id(必传)
	 * @param deptId 部门id(非必传)	
	 * @param roleIds 角色id(非必传)
	 * @return
	 */
	public List<UserModel> getUserAndFaceInfo(Long schoolId, Long deptId, Integer[] roleIds, Boolean returnDeptChild) {
		String url = buildUrl(QzApiEnum.GET_SCHOOL_USER_FACE_INFO.getUrl());
		Map<String, Long> uriVariables = Maps.newHashMap();
		uriVariables.put("schoolId", schoolId);
		// Any of these values may be null, and they are still put into the map; roleIds goes in as
		// an array.
		HashMap<String, Object> params = Maps.newHashMap();
		params.put("deptId", deptId);
		params.put("roleIds", roleIds);
		params.put("returnDeptChild", returnDeptChild);
		HttpUtil.CommonResult commonResult = HttpUtil.doExecute(url, QzApiEnum.GET_SCHOOL_USER_FACE_INFO.getMethod(), null, uriVariables, params, HttpUtil.CommonResult.class);
		String response  = checkResponse(commonResult);
		if (!StringUtils.isEmpty(response)) {
			return JSONObject.parseArray(response, UserModel.class);
		}
		return null;
	}

	/**
	 * 获取用户关联的位置id列表
	 * @param userId 用户id
	 * @return
	 */
	public  List<Long> getLocationListByUserId(Long userId, Long schoolId) {
		String url = buildUrl(QzApiEnum.GET_USER_LOCATION.getUrl());
		Map<String, Long> uriVariables = Maps.newHashMap();
		uriVariables.put("userId", userId);
		HashMap<String, Object> params = Maps.newHashMap();
		params.put("schoolId", schoolId);
		HttpUtil.CommonResult commonResult = HttpUtil.doExecute(url, QzApiEnum.GET_USER_LOCATION.getMethod(), null, uriVariables, params, HttpUtil.CommonResult.class);
		String response  = checkResponse(commonResult);
		if (!StringUtils.isEmpty(response)) {
			return JSONObject.parseArray(response, Long.class);
		}
		return null;
	}

	/**
	 * 获取mac获取设备信息信息
	 * @param mac 设备唯一标识
	 * @return
	 */
	public  DeviceBO getdeviceByMac(String mac) {
		// Unlike most query methods, any exception here is caught and gives null, so a network
		// error looks the same as an unknown MAC; getChild is always sent as true.
		try {
			String url = buildUrl(QzApiEnum.GET_DEVICE_BY_MAC.getUrl());
			Map<String, Object> params = Maps.newHashMap();
			params.put("macAddress", mac);
			params.put("getChild", true);
			HttpUtil.CommonResult commonResult = HttpUtil.doExecute(url, QzApiEnum.GET_DEVICE_BY_MAC.getMethod(), null, null, params, HttpUtil.CommonResult.class);
			String response = checkResponse(commonResult);
			if (StringUtils.isEmpty(response)) {
				return null;
			}
			return JSONObject.parseObject(response, DeviceBO.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取学校的所有位置信息
	 * @param schoolId
	 * @return
	 */
	public  List<LocationCodeBO> getSchoolAllLocations(Long schoolId) {
		String url = buildUrl(QzApiEnum.GET_SCHOOL_ALL_LOCATION.getUrl());
		Map<String, Long> uriVariables = Maps.newHashMap();
		uriVariables.put("schoolId", schoolId);
		HttpUtil.CommonResult commonResult = HttpUtil.doExecute(url, QzApiEnum.GET_SCHOOL_ALL_LOCATION.getMethod(), null, uriVariables, null, HttpUtil.CommonResult.class);
		String response  = checkResponse(commonResult);
		if (!StringUtils.isEmpty(response)) {
			return JSONObject.parseArray(response, LocationCodeBO.class);
		}
		return null;
	}

	/**
	 * 获取学校的所有用户信息
	 * @param schoolId
	 * @return
	 */
	public List<UserBO> getSchoolAllUser(Long schoolId) {
		// A null schoolId returns null without making a request.
		if (schoolId == null) return null;
		String url = buildUrl(QzApiEnum.GET_SCHOOL_ALL_USER.getUrl());
		Map<String, Long> uriVariables = Maps.newHashMap();
		uriVariables.put("schoolId", schoolId);
		HttpUtil.CommonResult commonResult = HttpUtil.doExecute(url, QzApiEnum.GET_SCHOOL_ALL_USER.getMethod(), null, uriVariables, null, HttpUtil.CommonResult.class);
		String response  = checkResponse(commonResult);
		if (!StringUtils.isEmpty(response)) {
			return JSONObject.parseArray(response, UserBO.class);
		}
		return null;
	}

	/**
	 * 通过用户id集合以及 schoolId 查询用户与位置的对应关系
	 * @param userIds 人员id
	 * @return 用户与位置对应关系列表
	 */
	public  List<UserLocationDO> findUserListDeviceLocationMap(List<Long> userIds, Long schoolId) {
		// An empty id list or a null schoolId returns null without a request; the ids travel as
		// the request body.
		if (CollectionUtils.isEmpty(userIds) || schoolId == null) return null;
		String url = buildUrl(QzApiEnum.FIND_USER_LOCATION.getUrl());
		Map<String, Long> uriVariables = Maps.newHashMap();
		uriVariables.put("schoolId", schoolId);
		HttpUtil.CommonResult commonResult = HttpUtil.doExecute(url, QzApiEnum.FIND_USER_LOCATION.getMethod(), userIds, uriVariables, null, HttpUtil.CommonResult.class);
		String response  = checkResponse(commonResult);
		if (!StringUtils.isEmpty(response)) {
			return JSONObject.parseArray(response, UserLocationDO.class);
		}
		return null;
	}

	/**
	 * 获取学校准入准出信息
	 * @param schoolId
	 * @return
	 */
	public  List<GuardRuleDO> getSchoolAcr(Long schoolId) {
		// Ids that are null, zero or negative return null without a request. Otherwise %d fills
		// the path, so school 12 gives /config/list/school/12/AccessControlConfigs.
		if(schoolId == null || schoolId <= 0) {
			return null;
		}
		HttpUtil.CommonResult commonResult = HttpUtil.doGet(HttpUtil.getApi(String.format("/config/list/school/%d/AccessControlConfigs", schoolId)), null, HttpUtil.CommonResult.class);
		String response  = checkResponse(commonResult);
		if (!StringUtils.isEmpty(response)) {
			return JSONObject.parseArray(response, GuardRuleDO.class);
		}
		return null;
	}
	
	/**
	 * 获取请假缓存数据
	 */
	public  List<LeaveInfoDO> getLeaveCacheAsync(Long schoolId) {
		if(schoolId == null || schoolId <= 0) {
			return null;
		}
		// This read is sent as a POST with no body; only schoolId in the path picks the data.
		HttpUtil.CommonResult commonResult = HttpUtil.doPost(HttpUtil.getApi(String.format("/leave/list/%d/leaveBaseInfos/AfterNow", schoolId)), null, HttpUtil.CommonResult.class);
		String response  = checkResponse(commonResult);
		if (!StringUtils.isEmpty(response)) {
			return JSONObject.parseArray(response, LeaveInfoDO.class);
		}
		return null;
	}
	
	/**
	 * 获取请假缓存数据
	 * @param ids 请假id集合
	 * @return
	 */
	public List<LeaveInfoDO> getLeaveCacheAsync(List<Long> ids){
		// There is no null check here, so a null ids list throws at toArray before any request;
		// the ids are sent as an array body.
		HttpUtil.CommonResult commonResult = HttpUtil.doExecute(HttpUtil.getApi("/leave/list/leaveBaseInfos"), HttpMethod.POST, ids.toArray(), null, null, HttpUtil.CommonResult.class);
		String response  = checkResponse(commonResult);
		if (!StringUtils.isEmpty(response)) {
			return JSONObject.parseArray(response, LeaveInfoDO.class);
		}
		return null;
	}

	/**
	 * 检测服务器连接，并可附带上报子设备在线状态
	 */
	public static boolean pingQzServer(boolean isSendChildStatus, Long[] online, Long[] offline) {
		CommonReturnType commonReturnType;
		try {
			Map<String, String> params = Maps.newHashMap();
			// Arrays.toString gives "[1, 2, 3]", and removing the brackets leaves "1, 2, 3", with
			// spaces after the commas. A null array adds no entry.
			if (online != null) params.put("online", Arrays.toString(online).replace("[","").replace("]",""));
			if (offline != null) params.put("offline", Arrays.toString(offline).replace("[","").replace("]",""));
			// The online/offline map is built every time but is sent only when isSendChildStatus
			// is true; otherwise the ping carries no parameters.
			commonReturnType = HttpUtil.doExecute(HttpUtil.getApi("/device/ping"), HttpMethod.GET, null, null, isSendChildStatus ? params : null, CommonReturnType.class, 4000);
		} catch (Exception e) {
			// Any exception, such as no connection, is reported as false, the same as an
			// unsuccessful reply.
			return false;
		}
		// Success is checked against CommonReturnType.SUCCESS here, while the other methods
		// compare the code with the number 200.
		if (commonReturnType != null && commonReturnType.getCode() == CommonReturnType.SUCCESS) {
			return true;
		}
		return false;
	}

	/**
	 * 保存设备信息
	 */
	public static boolean saveDevice(DeviceBO deviceBO) {
		HttpUtil.CommonResult commonResult = HttpUtil.doExecute(HttpUtil.getApi("/device/add/device"), HttpMethod.POST, deviceBO, null, null, HttpUtil.CommonResult.class);
		// The return value is ignored; the call is made only so that a null or non-200 result gets
		// logged.
		checkResponse(commonResult);
		if (commonResult == null) {
			return false;
		}
		System.out.println("responseData: " + commonResult.getData());

		if (commonResult.getCode() != 200) {
			return false;
		}

		System.out.println("responseData: " + commonResult.getData());
		return true;
	}

	/**
	 * 学校添加设备
	 */
	public boolean saveDeviceToSchool(DeviceConfigService.DeviceModle deviceModle, Long schoolId) {
		String url = buildUrl(QzApiEnum.SAVE_DEVICE.getUrl());
		Map<String, Long> uriVariables = Maps.newHashMap();
		uriVariables.put("schoolId", schoolId);
		HttpUtil.CommonResult commonResult = HttpUtil.doExecute(url, QzApiEnum.SAVE_DEVICE.getMethod(), deviceModle, uriVariables, null, HttpUtil.CommonResult.class);
		// This method does not call checkResponse, so a failure is not logged, and exceptions from
		// the request are not caught here.
		if (commonResult != null && commonResult.getCode() == 200) {
			return true;
		}
		return false;
	}

	/**
	 * 上报记录至服务器
	 * @return 是否成功
	 */
	public boolean reportRecord(List<EntryRecordReqDTO> records) {
		// Returns false both for a reply that is not code 200 and for any exception, so a caller
		// cannot tell a network error from a refusal.
		try {
			String url = buildUrl(QzApiEnum.REPORT_RECORD.getUrl());
			HttpUtil.CommonResult commonResult = HttpUtil.doExecute(url, QzApiEnum.REPORT_RECORD.getMethod(), records, null, null, HttpUtil.CommonResult.class);
			if (commonResult == null || commonResult.getCode() != 200) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 判断是否请求成功
	 * @param commonResult 结果对象
	 * @return 成功且有数据时返回数据的JSON字符串，否则返回null
	 */
	private static String checkResponse(HttpUtil.CommonResult commonResult) {
		// A null result is logged as the JSON text null; a non-200 result is logged whole, with
		// its code and data.
		if (commonResult == null || commonResult.getCode() != 200){
			logger.info(JSON.toJSONString(commonResult));
			return null;
		}
		// Data whose text form is empty counts as no data. Non-empty data such as an empty JSON
		// array still goes through, and callers then parse it into an empty list, not null.
		if (commonResult.getData() == null || StringUtils.isEmpty(String.valueOf(commonResult.getData()))) {
			return null;
		}
		// The data is turned back into JSON text so each caller can parse it into its own type
		// with fastjson.
		return JSONObject.toJSONString(commonResult.getData());
	}

	/**
	 * Only instance methods go through this; the static methods and the leave and access-rule
	 * queries call HttpUtil.getApi directly.
	 */
	private String buildUrl(String api) {
		return HttpUtil.getApi(api);
	}

	/**
	 * 获取学校部门树
	 * @param schoolId 学校Id
	 */
	public  List<DepartmentBO> getSchoolDeptTree(Long schoolId) {
		// A null schoolId gives an empty list here, unlike its sibling methods, but a failed call
		// still returns null.
		if (schoolId == null) return new ArrayList<>();
		// schoolId is added as a schoolIds query string instead of through the params map.
		String url = buildUrl(QzApiEnum.GET_SCHOOL_DEPT_TREE.getUrl()) + "?schoolIds=" + schoolId;
		HttpUtil.CommonResult commonResult = HttpUtil.doExecute(url, QzApiEnum.GET_SCHOOL_DEPT_TREE.getMethod(), null, null, null, HttpUtil.CommonResult.class);
		String response = checkResponse(commonResult);
		if (!StringUtils.isEmpty(response)) {
			return JSONObject.parseArray(response, DepartmentBO.class);
		}
		return null;
	}

	/**
	 * 获取学校所有的设备
	 * @param schoolId 学校id(必填)
	 * @return
	 */
	public  List<DeviceBO> getSchoolAllDevice(Long schoolId) {
		if (schoolId == null) return null;
		String url = buildUrl(QzApiEnum.GET_SCHOOL_ALL_DEVICE.getUrl()) + "?schoolId=" + schoolId;
		HttpUtil.CommonResult commonResult =  HttpUtil.doExecute(url, QzApiEnum.GET_SCHOOL_ALL_DEVICE.getMethod(), null, null, null, HttpUtil.CommonResult.class);
		String response = checkResponse(commonResult);
		if (!StringUtils.isEmpty(response)) {
			return JSONObject.parseArray(response, DeviceBO.class);
		}
		return null;
	}

	/**
	 * 获取部门所有的位置信息
	 */
	public List<LocationCodeBO> getDeptLocationCodeList(Long deptId) {
		// deptId is sent as a URI variable; a null deptId returns null without a request.
		if (deptId == null) return null;
		String url = buildUrl(QzApiEnum.GET_DEPT_LOCATION_LOST.getUrl());
		HashMap<String, Long> map = Maps.newHashMap();
		map.put("deptId", deptId);
		HttpUtil.CommonResult commonResult = HttpUtil.doExecute(url, QzApiEnum.GET_DEPT_LOCATION_LOST.getMethod(), null, map, null, HttpUtil.CommonResult.class);
		String response = checkResponse(commonResult);
		if (!StringUtils.isEmpty(response)) {
			return JSONObject.parseArray(response, LocationCodeBO.class);
		}
		return null;
	}

	/**
	 * 体温上报
	 */
	public boolean reportTemperature(List<UserTemperatureDO> userTemperatureDOS) {
		try {
			String url = buildUrl(QzApiEnum.TEMP_BATCH_USER.getUrl());
			// Works like reportRecord: a reply other than code 200 and any exception both give
			// false.
			HttpUtil.CommonResult commonResult = HttpUtil.doExecute(url, QzApiEnum.TEMP_BATCH_USER.getMethod(), userTemperatureDOS, null, null, HttpUtil.CommonResult.class);
			if (commonResult == null || commonResult.getCode() != 200) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 上报访客
	 */
	public boolean reportVisitor(List<VisitorMessageDO> visitorMessageDOS) {
		try {
			String url = buildUrl(QzApiEnum.SAVE_VISITOR.getUrl());
			// Same success rule as reportRecord: true only when the reply carries code 200.
			HttpUtil.CommonResult commonResult = HttpUtil.doExecute(url, QzApiEnum.SAVE_VISITOR.getMethod(), visitorMessageDOS, null, null, HttpUtil.CommonResult.class);
			if (commonResult == null || commonResult.getCode() != 200) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	 /**
     * 上传图片照片临时
     * @param file 照片文件
     * @return String userfaceImg
     */
    public String uploadImageTmp(File file) {
    	// Builds its own RestTemplate instead of going through HttpUtil, so any settings HttpUtil
    	// applies to its requests do not apply to this upload.
    	RestTemplate restTemplate = new RestTemplate();
    	//=====上传接口地址,根据接口修改======
        String url = buildUrl(QzApiEnum.UPLOAD_IMG.getUrl());
        HttpHeaders headers = new HttpHeaders();
        MediaType type = MediaType.parseMediaType("multipart/form-data");
        headers.setContentType(type);
        headers.setContentLength(file.length());
        headers.setContentDispositionFormData("media", file.getName());
        MultiValueMap<String, Object> param = new LinkedMultiValueMap<>();
        //=====文件变量名image,根据接口修改======
        FileSystemResource resource = new FileSystemResource(file);
        // The file goes in as a multipart part named "image"; FileSystemResource streams it from
        // disk when the request is written.
        param.add("image", resource);
        HttpEntity<MultiValueMap<String, Object>> formEntity = new HttpEntity<>(param, headers);
        // With RestTemplate's default error handler, a 4xx or 5xx status is thrown as an exception
        // and does not reach the status check below.
        ResponseEntity<String> data = restTemplate.postForEntity(url, formEntity, String.class);
        if(data.getStatusCode() == HttpStatus.OK) {
        	// The body is expected in the same CommonResult shape as the other API replies, with
        	// the image URL as its data.
        	HttpUtil.CommonResult<String> commonResult = JSONObject.parseObject(data.getBody(), HttpUtil.CommonResult.class);
        	if(commonResult.getCode() == 200) {
        		String imgUrl = commonResult.getData();
        		logger.info("上传刷脸照片成功,{}", imgUrl);
        		return imgUrl;
        	}
        }
        // Failure gives an empty string, not null, so callers should test for empty rather than
        // null.
        return "";
    }
	
}
