/*
 * Retrofit interface for comment endpoints and a display-name update. The leading slash on each
 * path resolves it against the host root of the client's base URL.
 */
package tv.vhx.api;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import tv.vhx.api.models.ItemListPage;
import tv.vhx.api.models.video.comment.Comment;

@Deprecated
public interface LegacyApiServices
{
    @POST( "/comments" )
    Call< Comment > postComment( @Body Map<String, String> commentMap );

    @DELETE( "/comments/{id}" )
    Call< Comment > deleteComment( @Path( "id" ) long id );

    /**
     * Fetches one comment by id, with the video and page number passed as query parameters.
     */
    @GET( "/comments/{id}" )
    Call< Comment > listRepliesForComment( @Path( "id" ) long id, @Query( "video" ) String videoId, @Query( "page" ) int pageNumber );

    @GET( "/comments" )
    Call< ItemListPage< Comment > > listCommentsForVideo( @Query( "video" ) String videoId, @Query( "page" ) int pageNumber );

    /**
     * Returns the raw body, so the caller reads or discards the response itself.
     */
    @PUT( "/settings" )
    Call<ResponseBody> updateUserDisplayName( @Body Map< String, String > displayNameMap );
}
