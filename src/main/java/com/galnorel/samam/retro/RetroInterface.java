/*
 * Declares the backend endpoints as Retrofit calls. Each method returns an unexecuted Call, which
 * the caller must execute or enqueue, and the configured converter turns the reply into the
 * declared model type. Request bodies arrive as prebuilt OkHttp RequestBody objects, so callers
 * serialize their own JSON. The SMS code, verification, register, login, forgot-password and
 * new-password calls send no Authorization header; every other call requires the caller to pass
 * the token string.
 */
package com.galnorel.samam.retro;

import com.galnorel.samam.model.Faqs;
import com.galnorel.samam.model.Log.Log;
import com.galnorel.samam.model.Response.BaseResponse;
import com.galnorel.samam.model.Response.RResult;
import com.galnorel.samam.model.Result;
import com.galnorel.samam.model.devices.Devices;
import com.galnorel.samam.model.profile.Profile;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Every path begins with a slash, so Retrofit resolves it against the host root and drops any path
 * segment of the base URL.
 */
public interface RetroInterface {

    //Authentication Proccess
    @Headers("Content-Type: application/json")
    @POST("/get/sms")
    Call<BaseResponse> getSmsCode(@Body RequestBody body);

    @Headers("Content-Type: application/json")
    @POST("/verify/sms")
    Call<BaseResponse> mobileVerification(@Body RequestBody body);

    /**
     * Retrofit sends the token verbatim, so any scheme prefix the server expects must already be
     * in the string.
     */
    @Headers("Content-Type: application/json")
    @PUT("/update/mobile")
    Call<BaseResponse> updateMobile(@Header("Authorization") String token, @Body RequestBody body);

    @Headers("Content-Type: application/json")
    @POST("/user/")
    Call<RResult> register(@Body RequestBody body);

    @Headers("Content-Type: application/json")
    @POST("/login/")
    Call<Result> login(@Body RequestBody body);

    @Headers("Content-Type: application/json")
    @POST("/forgotpassword")
    Call<BaseResponse> forgotPassword(@Body RequestBody body);

    /**
     * The Object type leaves the reply untyped, so callers must inspect whatever structure the
     * converter produces.
     */
    @Headers("Content-Type: application/json")
    @POST("/sms")
    Call<Object> sendSms(@Header("Authorization") String token, @Body RequestBody body);

    @Headers("Content-Type: application/json")
    @POST("/newpassword")
    Call<BaseResponse> newPassword(@Body RequestBody body);

    //Device Proccess
    @DELETE("/sensor/{id}/")
    @Headers("Content-Type: application/json")
    Call<Result> delSensor(@Header("Authorization") String token, @Path("id")int id);

    /**
     * The id fills the {id} segment, so 7 gives /actuator/7/; the trailing slash stays part of the
     * route.
     */
    @DELETE("/actuator/{id}/")
    @Headers("Content-Type: application/json")
    Call<Result> delActuator(@Header("Authorization") String token, @Path("id")int id);

    /**
     * No id appears in the path, so only the request body can identify which actuator changes.
     */
    @PUT("/actuator/")
    @Headers("Content-Type: application/json")
    Call<Result> updateActuator(@Header("Authorization") String token, @Body RequestBody body);

    @PUT("/sensor/")
    @Headers("Content-Type: application/json")
    Call<Result> updateSensor(@Header("Authorization") String token, @Body RequestBody body);

    /**
     * Actuators and sensors share the Devices model, so one parser serves both lists.
     */
    @GET("/actuator/")
    @Headers("Content-Type: application/json")
    Call<Devices> getActuators(@Header("Authorization") String token);

    @GET("/sensor/")
    @Headers("Content-Type: application/json")
    Call<Devices> getSensors(@Header("Authorization") String token);

    @GET("/faq/")
    @Headers("Content-Type: application/json")
    Call<Faqs> getFaq(@Header("Authorization") String token);

    //User Proccess
    @GET("/user/{id}")
    @Headers("Content-Type: application/json")
    Call<Profile> getUser(@Header("Authorization") String token, @Path("id")int id);

    /**
     * As with the device updates, the target user is identified only through the body.
     */
    @PUT("/user/")
    @Headers("Content-Type: application/json")
    Call<Result> updateUser(@Header("Authorization") String token, @Body RequestBody body);

    //Log
    @GET("/log")
    @Headers("Content-Type: application/json")
    Call<Log> getLog(@Header("Authorization") String token);
}
