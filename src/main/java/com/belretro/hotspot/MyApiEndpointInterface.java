/*
 * Declares the Retrofit service whose POST calls send a User or heatRate object as the JSON
 * request body and return a Call for the response.
 */
package com.belretro.hotspot;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.POST;

//This interface declares the HTTP methods and endpoints


public interface MyApiEndpointInterface {
    // Request method and URL specified in the annotation


    @POST("/ping")
    Call<User> createUser(@Body User user);

    @POST("/login")
    Call<User> login(@Body User user);

    /**
     * The same heatRate object type is used for both the request body and the expected response.
     */
    @POST("/heatrate")
    Call<heatRate> heatRate(@Body heatRate heatRate);

}
