/*
 * Keeps an authenticated GET to a device event stream open using the Apache async HTTP client.
 * Each call feeds the body to a new ResponseConsumer, which stores visitor events. Meanwhile the
 * calling thread polls the result once a second and checks the device's database row between
 * polls. The injected mappers and upload base URL are shared by every call, while parsing state
 * lives only in that call's consumer.
 */
package link.qingzhou.service;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Resource;

import link.qingzhou.entity.DeviceDO;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.VisitorDOMapper;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.nio.client.methods.HttpAsyncMethods;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @description 海康设备异步调用接口
 */
@Service
public class HKFKJService {
   /**
    * Not used here directly. It is handed to each ResponseConsumer so the consumer can insert
    * visitor rows.
    */
   @Resource
   private VisitorDOMapper visitorDOMapper;
   @Resource
   private DeviceDOMapper deviceDOMapper;

   @Value("${qz.server.baseurl}")
   private String baseUrl;

   /**
    * Returns true only when the async response completes and the consumer's result is TRUE. It
    * returns false when no future is produced, when the device row says to stop, or when any
    * exception occurs.
    */
   public Boolean longLink(String url,String user,String password,String event,boolean subscribe,DeviceDO deviceDO){
       CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
       credentialsProvider.setCredentials(AuthScope.ANY,
               new UsernamePasswordCredentials(user, password));


       // Allows 60 s to connect, up to 60 s of silence on the open socket before the read fails,
       // and 10 s to lease a pooled connection.
       RequestConfig requestConfig = RequestConfig.custom().
               setConnectTimeout(60000).setSocketTimeout(60000).setConnectionRequestTimeout(10000)
               .build();
       CloseableHttpAsyncClient httpAsyncClient = HttpAsyncClients.custom()
               .setDefaultRequestConfig(requestConfig)
               .setDefaultCredentialsProvider(credentialsProvider)
               .build();

       // The async client must be started before execute, because its I/O reactor runs on its own
       // threads.
       httpAsyncClient.start();

       // The client is closed whenever the call returns.
       try (httpAsyncClient) {
           // The callback only prints on failure. The outcome is read from the future instead.
           FutureCallback<Boolean> callback = new FutureCallback<Boolean>() {
               @Override
               public void completed(Boolean aBoolean) {
               }

               @Override
               public void failed(Exception e) {
                   System.out.println("failed");
               }

               @Override
               public void cancelled() {
               }
           };
           // One consumer per stream, keyed by the MAC that getDeviceDetail filled in, so
           // split-message state never mixes between devices.
           ResponseConsumer responseConsumer = new ResponseConsumer(deviceDO.getMac(),visitorDOMapper,baseUrl);
           Future<Boolean> future = httpAsyncClient.execute(HttpAsyncMethods.createGet(url), responseConsumer, callback);
           if(future==null){
               return false;
           }
           // Waits until the response completes or fails; a failure surfaces as an exception and
           // yields false. A device deleted, disabled or logged out meanwhile ends the stream.
           Boolean result = null;
           while (result == null) {
               try {
                   // The one-second timeout sets how often the device row is checked. A stream
                   // open for ten minutes causes about 600 lookups.
                   result = future.get(1, TimeUnit.SECONDS);
               } catch (TimeoutException e) {
                   DeviceDO stored = deviceDOMapper.selectByPrimaryKey(deviceDO.getMac());
                   if (stored == null || !stored.getLoginStatus() || !stored.getIsEnable()) {
                       // Returning leaves the try block, which closes the client and so drops the
                       // stream connection.
                       return false;
                   }
               }
           }
           if(result!=null&&result){
               return true;
           }else {
               return false;
           }
       }catch (Exception e){
           e.printStackTrace();
       }
       return false;
   }
}
