/*
 * Declares the Retrofit endpoint that looks up a payment's status by its trade number.
 */
package cn.elrozo.student.data.payment

import cn.elrozo.student.data.network.ApiEnvelope
import retrofit2.http.GET
import retrofit2.http.Query

interface PaymentApi {
    @GET("v3/product/pay-status")
    suspend fun status(@Query("out_trade_no") tradeNumber: String): ApiEnvelope<PaymentStatusDto>
}
