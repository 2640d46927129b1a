/*
 * Declares the Retrofit contract for the app's backend: user, partner, price-rule, document,
 * payment, stock, item, location and bootstrap endpoints, all as suspend functions. Every call
 * returns a retrofit2.Response, so an HTTP error status does not throw. Callers must check
 * isSuccessful and read body() or errorBody() themselves, while network failures still surface as
 * exceptions from the suspend call. Nullable @Query arguments left null are dropped from the URL
 * by Retrofit, so one method serves both filtered and unfiltered requests. Paths have no leading
 * slash, so they resolve under the configured base URL's own path.
 */
package com.lanlavo.orders.data.network

import com.lanlavo.orders.data.model.AppliedRuleLogDTO
import com.lanlavo.orders.data.model.BootstrapResponseDTO
import com.lanlavo.orders.data.model.CanCreatePartnerResponseDTO
import com.lanlavo.orders.data.model.CreateOperationDTO
import com.lanlavo.orders.data.model.CreatePartnerFromBulstatRequestDTO
import com.lanlavo.orders.data.model.CreatePartnerFromBulstatResponseDTO
import com.lanlavo.orders.data.model.CreatePartnerRequestDTO
import com.lanlavo.orders.data.model.CreatePartnerResponseDTO
import com.lanlavo.orders.data.model.FavoriteItemRequestDTO
import com.lanlavo.orders.data.model.GoodsGroupDTO
import com.lanlavo.orders.data.model.ItemDTO
import com.lanlavo.orders.data.model.LastPriceRowDTO
import com.lanlavo.orders.data.model.LocationDTO
import com.lanlavo.orders.data.model.NomenclatureGroupDTO
import com.lanlavo.orders.data.model.OperationDTO
import com.lanlavo.orders.data.model.OperationType
import com.lanlavo.orders.data.model.PartnerDTO
import com.lanlavo.orders.data.model.PartnerItemMarkerDTO
import com.lanlavo.orders.data.model.PartnerLookupRequestDTO
import com.lanlavo.orders.data.model.PartnerLookupResponseDTO
import com.lanlavo.orders.data.model.PartnersGroupDTO
import com.lanlavo.orders.data.model.PaymentDTO
import com.lanlavo.orders.data.model.PriceRulePreviewBatchRequestDTO
import com.lanlavo.orders.data.model.PriceRulePreviewBatchResponseDTO
import com.lanlavo.orders.data.model.PriceRulePreviewRequestDTO
import com.lanlavo.orders.data.model.PriceRulePreviewResponseDTO
import com.lanlavo.orders.data.model.PriceRulesActiveCacheDTO
import com.lanlavo.orders.data.model.StoreAggregateRowDTO
import com.lanlavo.orders.data.model.StoreDTO
import com.lanlavo.orders.data.model.UserDTO
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Most list calls ask for one large page through a default page_size: 50000 for partners, 20000
 * for items, and 5000 for groups, payments and store. Only getOperations also sends an explicit
 * page, starting at 1 with 500 rows, so callers wanting more rows must step page themselves.
 * getPayments falls back to OperationType.SALE when no type is given. createOperation and the
 * favorite-item calls return a raw OkHttp ResponseBody, which the caller must read or close to
 * release the connection. The deviceId in getBootstrap is URL-encoded into the path by Retrofit.
 */
interface MicroinvestApiService {
    /** GET /api/proxy/users – потребители */
    @GET("api/proxy/users")
    suspend fun getUsers(): Response<List<UserDTO>>

    /** GET /api/proxy/users/groups – групи потребители */
    @GET("api/proxy/users/groups")
    suspend fun getUserGroups(): Response<List<NomenclatureGroupDTO>>

    /** GET /api/proxy/partners – контрагенти */
    @GET("api/proxy/partners")
    suspend fun getPartners(
        @Query("name") name: String? = null,
        @Query("page_size") pageSize: Int = 50000
    ): Response<List<PartnerDTO>>

    /** GET /api/proxy/partners/groups – групи контрагенти */
    @GET("api/proxy/partners/groups")
    suspend fun getPartnersGroups(
        @Query("page_size") pageSize: Int = 5000
    ): Response<List<PartnersGroupDTO>>

    /** GET /api/proxy/partners/last-prices – последни цени по контрагент и тип документ (partner_id, operation_type задължителни) */
    @GET("api/proxy/partners/last-prices")
    suspend fun getLastPricesForPartner(
        @Query("partner_id") partnerId: Int,
        @Query("operation_type") operationType: Int,
        @Query("date_from") dateFrom: String? = null
    ): Response<List<LastPriceRowDTO>>

    /** GET /api/price-rules/active – активни правила за цени */
    @GET("api/price-rules/active")
    suspend fun getActivePriceRules(): Response<PriceRulesActiveCacheDTO>

    /** POST /api/proxy/partners/lookup – търсене на контрагент */
    @POST("api/proxy/partners/lookup")
    suspend fun lookupPartner(@Body request: PartnerLookupRequestDTO): Response<PartnerLookupResponseDTO>

    /** POST /api/proxy/partners/create – създаване на контрагент */
    @POST("api/proxy/partners/create")
    suspend fun createPartner(@Body request: CreatePartnerRequestDTO): Response<CreatePartnerResponseDTO>

    /** POST /api/proxy/partners/create-from-bulstat – създаване на контрагент по БУЛСТАТ */
    @POST("api/proxy/partners/create-from-bulstat")
    suspend fun createPartnerFromBulstat(@Body request: CreatePartnerFromBulstatRequestDTO): Response<CreatePartnerFromBulstatResponseDTO>

    /** GET /api/proxy/users/can-create-partner – дали потребителят може да създава партньор */
    @GET("api/proxy/users/can-create-partner")
    suspend fun getCanCreatePartner(@Query("user_id") userId: Int): Response<CanCreatePartnerResponseDTO>

    /** GET /api/proxy/operations – история на документи (по дата, контрагент) */
    @GET("api/proxy/operations")
    suspend fun getOperations(
        @Query("operation_type") operationType: Int,
        @Query("document_number") documentNumber: Int? = null,
        @Query("partner_id") partnerId: Int? = null,
        @Query("date_from") dateFrom: String? = null,
        @Query("date_to") dateTo: String? = null,
        @Query("object_id") objectId: Int? = null,
        @Query("user_id") userId: Int? = null,
        @Query("user_real_time_from") userRealTimeFrom: String? = null,
        @Query("user_real_time_to") userRealTimeTo: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 500
    ): Response<List<OperationDTO>>

    /** GET /api/proxy/payments – платежни документи */
    @GET("api/proxy/payments")
    suspend fun getPayments(
        @Query("operation_type") operationType: Int = OperationType.SALE,
        @Query("partner_id") partnerId: Int? = null,
        @Query("date_from") dateFrom: String? = null,
        @Query("page_size") pageSize: Int = 5000
    ): Response<List<PaymentDTO>>

    /** GET /api/proxy/store – наличност по обект */
    @GET("api/proxy/store")
    suspend fun getStore(
        @Query("object_id") objectId: Int? = null,
        @Query("page_size") pageSize: Int = 5000
    ): Response<List<StoreDTO>>

    /** GET /api/proxy/store/aggregates – агрегирана наличност */
    @GET("api/proxy/store/aggregates")
    suspend fun getStoreAggregates(
        @Query("object_id") objectId: Int
    ): Response<List<StoreAggregateRowDTO>>

    /** POST /api/proxy/operation – създаване на документи (един или повече) */
    @POST("api/proxy/operation")
    suspend fun createOperation(@Body operation: List<CreateOperationDTO>): Response<ResponseBody>

    /** POST /api/price-rules/preview-batch – предварителна проверка на правилата на сървъра */
    @POST("api/price-rules/preview-batch")
    suspend fun previewPriceRuleBatch(@Body request: PriceRulePreviewBatchRequestDTO): Response<PriceRulePreviewBatchResponseDTO>

    /** POST /api/price-rules/preview – preview by one line */
    @POST("api/price-rules/preview")
    suspend fun previewPriceRule(@Body request: PriceRulePreviewRequestDTO): Response<PriceRulePreviewResponseDTO>

    /** GET /api/proxy/operations/applied-rules – приложени правила за документ */
    @GET("api/proxy/operations/applied-rules")
    suspend fun getAppliedRulesForDocument(
        @Query("operation_type") operationType: Int,
        @Query("document_number") documentNumber: Int
    ): Response<List<AppliedRuleLogDTO>>

    /** GET /api/proxy/items – артикули */
    @GET("api/proxy/items")
    suspend fun getItems(
        @Query("name") name: String? = null,
        @Query("barcode") barcode: String? = null,
        @Query("page_size") pageSize: Int = 20000,
        @Query("include_last_delivery") includeLastDelivery: Int = 1
    ): Response<List<ItemDTO>>

    /** GET /api/proxy/items/groups – номенклатурни групи */
    @GET("api/proxy/items/groups")
    suspend fun getItemsGroups(
        @Query("page_size") pageSize: Int = 5000
    ): Response<List<GoodsGroupDTO>>

    /** GET /api/proxy/items/images – снимки на артикул по код */
    @GET("api/proxy/items/images")
    suspend fun getItemImages(@Query("code") code: String): Response<List<String>>

    /** GET /api/proxy/locations – локации */
    @GET("api/proxy/locations")
    suspend fun getLocations(): Response<List<LocationDTO>>

    /** GET /api/proxy/locations/groups – групи локации */
    @GET("api/proxy/locations/groups")
    suspend fun getLocationGroups(): Response<List<NomenclatureGroupDTO>>

    /** GET /api/proxy/partners/item-markers – маркери за артикули на контрагент */
    @GET("api/proxy/partners/item-markers")
    suspend fun getPartnerItemMarkers(
        @Query("partner_id") partnerId: Int
    ): Response<List<PartnerItemMarkerDTO>>

    /** POST /api/proxy/partners/favorite-item */
    @POST("api/proxy/partners/favorite-item")
    suspend fun addFavoriteItem(@Body request: FavoriteItemRequestDTO): Response<ResponseBody>

    /** POST /api/proxy/partners/favorite-item/remove */
    @POST("api/proxy/partners/favorite-item/remove")
    suspend fun removeFavoriteItem(@Body request: FavoriteItemRequestDTO): Response<ResponseBody>

    /** GET /api/bootstrap/:deviceId – сървърен bootstrap */
    @GET("api/bootstrap/{deviceId}")
    suspend fun getBootstrap(@Path("deviceId") deviceId: String): Response<BootstrapResponseDTO>
}
