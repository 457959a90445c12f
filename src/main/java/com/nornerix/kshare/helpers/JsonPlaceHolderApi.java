/*
 * Declares the Retrofit calls the app makes, each taking its address through @Url so one interface
 * serves every endpoint. The POST variants send form-encoded fields or a multipart body, the GET
 * variants take only the address, and replies are parsed into JsonArray or JsonObject by the Gson
 * converter KShare installs, or left raw for getImage.
 */
package com.nornerix.kshare.helpers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

public interface JsonPlaceHolderApi {

    @FormUrlEncoded
    @POST
    Call<JsonArray> createdPostArray(@Url String url, @FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST
    Call<JsonObject> createdPostObject(@Url String url, @FieldMap Map<String, String> fields);
    @GET
    Call<JsonArray> createGetArray(@Url String url);
    @GET
    Call<JsonObject> createGetObject(@Url String url);

    @GET
    Call<ResponseBody> getImage(@Url String url);

    @FormUrlEncoded
    @POST
    Call<JsonArray> createdPostObject1(@Url String url, @FieldMap Map<String, List<Map<String, String>>> fields);

    /**
     * Sends user_id and market_id as text parts next to the file part in one multipart body.
     */
    @Multipart
    @POST
    Call<JsonObject> createdPostImage(@Url String url, @Part("user_id") RequestBody userId, @Part("market_id") RequestBody mid, @Part MultipartBody.Part file);
}
