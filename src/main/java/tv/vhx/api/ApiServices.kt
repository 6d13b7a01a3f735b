/*
 * A Retrofit interface in which each call returns an RxJava Single. The customer is fetched from a
 * full URL the caller supplies. Product ids are fetched from a path built from the site and
 * customer ids.
 */
package tv.vhx.api

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Url
import tv.vhx.api.models.Customer
import tv.vhx.ui.access.ProductIds

interface ApiServices {

    @GET
    fun fetchCustomer(@Url url: String): Single<Customer>

    @GET("/v2/sites/{siteId}/customers/{customerId}/products")
    fun fetchProductIds(@Path("siteId") siteId: String, @Path("customerId") customerId: String): Single<ProductIds>
}
