/*
 * Declares the Retrofit calls the app makes through the client from ApiClient. Reads are GETs with
 * page and filter queries, follow and login are form POSTs, and the four counters are bare POSTs
 * on a wallpaper's id. Retrofit leaves a null Integer or String query value out of the URL, while
 * a null path value makes it throw.
 */
package com.quamevo.litwallz.api;

import com.quamevo.litwallz.model.ApiResponse;
import com.quamevo.litwallz.model.Category;
import com.quamevo.litwallz.model.Collection;
import com.quamevo.litwallz.model.HomeContent;
import com.quamevo.litwallz.model.Pack;
import com.quamevo.litwallz.model.Promo;
import com.quamevo.litwallz.model.Tag;
import com.quamevo.litwallz.model.Wallpaper;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The wallpaper API. Pages are numbered from 0.
 */
public interface ApiService {

    /** 200 when the version code is supported, else 202; "versions" lists the supported codes. */
    @GET("version/{code}")
    Call<ApiResponse> checkVersion(@Path("code") int code);

    /**
     * The full list comes in one call, with no page parameter.
     */
    @GET("categories")
    Call<List<Category>> getCategories();

    /**
     * One call for the whole home screen, parsed into HomeContent.
     */
    @GET("home")
    Call<HomeContent> getHomeData();

    /** order is "created" (newest first) or "views" (most viewed first). */
    @GET("wallpapers")
    Call<List<Wallpaper>> getWallpapers(@Query("order") String order, @Query("page") Integer page);

    /**
     * This overload sends no size query at all.
     */
    @GET("wallpapers/random")
    Call<List<Wallpaper>> getRandomWallpapers(@Query("page") Integer page);

    /** Random wallpapers, size of them a page. */
    @GET("wallpapers/random")
    Call<List<Wallpaper>> getRandomWallpapers(@Query("page") Integer page, @Query("size") Integer size);

    /** Wallpapers whose title or tags hold the query. */
    @GET("wallpapers/search")
    Call<List<Wallpaper>> searchWallpapers(@Query("page") Integer page, @Query("query") String query);

    /**
     * category is a plain int, so unlike page it can never be left out of the URL.
     */
    @GET("wallpapers/category")
    Call<List<Wallpaper>> getWallpapersByCategory(@Query("page") Integer page, @Query("id") int category);

    @GET("packs")
    Call<List<Pack>> getPacks();

    @GET("wallpapers/pack")
    Call<List<Wallpaper>> getWallpapersByPack(@Query("page") Integer page, @Query("id") int pack);

    @GET("tags")
    Call<List<Tag>> getTags();

    /**
     * Promo items are also the colours that ColorSelectHolder toggles.
     */
    @GET("promos")
    Call<List<Promo>> promos();

    /** The wallpapers of the users that user follows. */
    @GET("wallpapers/following")
    Call<List<Wallpaper>> getWallpapersByFollowing(@Query("page") Integer page, @Query("user") Integer user);

    /** The users that user follows. */
    @GET("users/followed")
    Call<List<Collection>> getFollowedUsers(@Query("user") Integer user);

    /**
     * Not paged: every match comes back in one call.
     */
    @GET("users/search")
    Call<List<Collection>> searchUsers(@Query("query") String query);

    /** A user's reviewed wallpapers. */
    @GET("wallpapers/user")
    Call<List<Wallpaper>> userWallpapers(@Query("page") Integer page, @Query("id") Integer user);

    /** All of the logged-in user's own wallpapers, reviewed or not. */
    @GET("wallpapers/own")
    Call<List<Wallpaper>> ownWallpapers(@Query("page") Integer page, @Query("id") Integer user);

    /** A user seen by viewer (-1 when logged out): "follow" is "true" when viewer follows them. */
    @GET("users/{id}")
    Call<ApiResponse> getUser(@Path("id") Integer user, @Query("viewer") Integer viewer);

    /** Toggles follower following user: 200 followed, 202 unfollowed. key is the follower's token. */
    @FormUrlEncoded
    @POST("users/{id}/follow")
    Call<ApiResponse> followUser(@Path("id") Integer user, @Field("follower") Integer follower, @Field("key") String key);

    /** 200 with the values "id" and "token" for a known user and password. */
    @FormUrlEncoded
    @POST("login")
    Call<ApiResponse> login(@Field("username") String username, @Field("password") String password);

    /** The counters answer the wallpaper's new total. */
    @POST("wallpapers/{id}/views")
    Call<Integer> addViewCount(@Path("id") Integer id);

    /**
     * Like the other counters, it sends no body, only the id in the path.
     */
    @POST("wallpapers/{id}/downloads")
    Call<Integer> addDownloadCount(@Path("id") Integer id);

    @POST("wallpapers/{id}/sets")
    Call<Integer> addSetCount(@Path("id") Integer id);

    @POST("wallpapers/{id}/shares")
    Call<Integer> addShareCount(@Path("id") Integer id);
}
