/*
 * Retrofit interface with three GET endpoints keyed by a numeric video id. They return the video's
 * details, its file list and its live session status.
 */
package com.valrebex.player.vhx;

import com.valrebex.player.vhx.model.LiveStatusResponse;
import com.valrebex.player.vhx.model.VHXVideoInfo;
import com.valrebex.player.vhx.model.VHXVideoQuality;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface VHXApiService {
    @GET("/videos/{id}")
    Call<VHXVideoInfo> fetchVideoInfo(@Path("id") long id);

    /**
     * refreshUrl passes the client's forceSdQuality here, and it is sent as the
     * include_sd_fallback query value.
     */
    @GET("/videos/{id}/files")
    Call<List<VHXVideoQuality>> fetchVideoFiles(@Path("id") long id, @Query("include_sd_fallback") boolean forceSdQuality);

    @GET("/videos/{id}/live_session/status")
    Call<LiveStatusResponse> getVideoLiveStatus(@Path("id") long id);

}
