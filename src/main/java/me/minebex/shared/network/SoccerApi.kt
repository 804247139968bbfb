package me.minebex.shared.network

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * MineBex 백엔드의 Retrofit 인터페이스.
 *
 * 모든 메서드는 suspend 함수로, coroutine 안에서 호출한다.
 */
interface SoccerApi {

    // MARK: - 인증

    @POST("auth/signup")
    suspend fun signup(@Body body: SignupRequest): MessageResponse

    /**
     * Like signup, this returns only a MessageResponse. Tokens come from login and refresh, which
     * return LoginResponse.
     */
    @POST("auth/confirm")
    suspend fun confirm(@Body body: ConfirmRequest): MessageResponse

    /**
     * Failures such as a wrong password reach the caller as a thrown exception, not as an empty
     * LoginResponse.
     */
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * Returns the same LoginResponse type as login, so callers can handle a token refresh the same
     * way as a fresh login. As a suspend Retrofit call, a non-2xx reply throws HttpException
     * instead of returning a body.
     */
    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): LoginResponse

    // MARK: - 매치

    /**
     * sport 쿼리 파라미터로 종목 필터. null이면 쿼리에서 생략.
     *
     * limit: 페이지당 항목 수. null이면 쿼리에서 생략.
     */
    @GET("matches")
    suspend fun listMatches(
        @Query("sport") sport: String? = null,
        @Query("limit") limit: Int? = null,
    ): MatchListResponse

    /**
     * Same "matches" path as listMatches; only the HTTP method tells the two calls apart.
     */
    @POST("matches")
    suspend fun createMatch(@Body body: CreateMatchRequest): CreateMatchResponse

    @GET("matches/{id}/quarters")
    suspend fun listQuarters(@Path("id") id: String): QuarterListResponse

    /**
     * Shares its path with listQuarters and differs only by method. Here id is the match the new
     * quarter is added to. The quarter start/stop calls instead take the quarter's own id under
     * quarters/{id}.
     */
    @POST("matches/{id}/quarters")
    suspend fun createQuarter(
        @Path("id") id: String,
        @Body body: CreateQuarterRequest,
    ): QuarterResponse

    // MARK: - 스플릿 / 트랙 업로드

    @POST("matches/{id}/splits")
    suspend fun uploadSplits(
        @Path("id") id: String,
        @Body body: UploadSplitsRequest,
    ): UploadSplitsResponse

    /**
     * Read-side counterpart of uploadSplits on the same path, keyed by the same match id.
     */
    @GET("matches/{id}/splits")
    suspend fun splits(@Path("id") id: String): SplitListResponse

    /** 메트릭 트랙 업로드. */
    @POST("matches/{id}/track")
    suspend fun uploadTrack(
        @Path("id") id: String,
        @Body body: UploadTrackRequest,
    ): UploadTrackResponse

    /** 메트릭 트랙 조회. */
    @GET("matches/{id}/track")
    suspend fun track(
        @Path("id") id: String,
        @Query("max") max: Int? = null,
        @Query("quarterId") quarterId: String? = null,
    ): TrackResponse

    // MARK: - 팀

    /** GET /teams/mine — 내가 소속된 팀 목록. */
    @GET("teams/mine")
    suspend fun myTeams(): MyTeamsResponse

    /** POST /teams — 팀 생성. */
    @POST("teams")
    suspend fun createTeam(@Body body: CreateTeamRequest): CreateTeamResponse

    /** POST /teams/join — 코드로 팀 가입. */
    @POST("teams/join")
    suspend fun joinTeam(@Body body: JoinTeamRequest): Map<String, Any>

    /** GET /teams/{id}/members — 팀 멤버 목록. */
    @GET("teams/{id}/members")
    suspend fun teamMembers(@Path("id") id: String): TeamMembersResponse

    /** DELETE /teams/{id} — 팀 삭제. */
    @DELETE("teams/{id}")
    suspend fun deleteTeam(@Path("id") id: String): Map<String, Any>

    /** DELETE /teams/{id}/members/{userId} — 멤버 추방. */
    @DELETE("teams/{id}/members/{userId}")
    suspend fun removeTeamMember(
        @Path("id") id: String,
        @Path("userId") userId: String,
    ): Map<String, Any>

    /** POST /teams/{id}/members — 팀에 멤버 추가. */
    @POST("teams/{id}/members")
    suspend fun addTeamMember(
        @Path("id") id: String,
        @Body body: AddMemberRequest,
    ): Map<String, Any>

    /** GET /teams/{id}/stats — 팀 통계. */
    @GET("teams/{id}/stats")
    suspend fun teamStats(@Path("id") id: String): TeamStatsResponse

    /** 팀 매치 분석. */
    @GET("team-matches/{id}/analysis")
    suspend fun teamMatchAnalysis(@Path("id") id: String): TeamMatchAnalysis

    /** 분석 메트릭 요약. quarterId를 지정하면 해당 쿼터만. */
    @GET("matches/{id}/analytics")
    suspend fun analytics(
        @Path("id") id: String,
        @Query("quarterId") quarterId: String? = null,
    ): Analytics

    /** 라이프사이클 저널 조회. */
    @GET("matches/{id}/journal")
    suspend fun getJournal(@Path("id") id: String): JournalResponse

    /** 라이프사이클 저널 저장. */
    @POST("matches/{id}/journal")
    suspend fun saveJournal(
        @Path("id") id: String,
        @Body body: WorkoutJournal,
    ): JournalResponse

    // MARK: - 주기화 (periodization)

    /** GET /me/active-quarter — 현재 활성 주기. */
    @GET("me/active-quarter")
    suspend fun activeQuarter(): ActiveQuarterResponse

    // MARK: - 컨디션 (웰빙)

    /** 일일 주관 컨디션 기록. */
    @POST("athletes/me/wellbeing")
    suspend fun saveWellbeing(@Body body: WellbeingRequest): Map<String, Any>

    // MARK: - 운동 프로필 (생리학 설정)

    /** GET /athletes/me/profile — 저장된 프로필. */
    @GET("athletes/me/profile")
    suspend fun getProfile(): AthleteProfile

    /** POST /athletes/me/profile — 프로필 저장. */
    @POST("athletes/me/profile")
    suspend fun saveProfile(@Body body: AthleteProfile): AthleteProfile

    /** GET /athletes/me/workload — 부하 상태. */
    @GET("athletes/me/workload")
    suspend fun workload(): WorkloadResponse

    // MARK: - 풋살 (pitch rental)

    /** GET /venues — 구장 목록. null인 파라미터는 쿼리에서 생략. */
    @GET("venues")
    suspend fun venues(
        @Query("region") region: String? = null,
        @Query("lat") lat: Double? = null,
        @Query("lng") lng: Double? = null,
        @Query("radiusKm") radiusKm: Double? = null,
    ): VenueListResponse

    /** POST /venues — 풋살장 생성. */
    @POST("venues")
    suspend fun createVenue(@Body body: CreateVenueRequest): Venue

    /** DELETE /venues/{id} — 풋살장 삭제. */
    @DELETE("venues/{id}")
    suspend fun deleteVenue(
        @Path("id") id: String,
        @Query("region") region: String?,
    ): Map<String, Any>

    // MARK: - 러닝 기록

    /** GET /running/records — 러닝 기록. year/month는 생략 가능. */
    @GET("running/records")
    suspend fun runningRecords(
        @Query("year") year: Int? = null,
        @Query("month") month: Int? = null,
    ): RunningRecordsResponse

    // MARK: - 쿼터 start/stop

    /** 쿼터 시작. */
    @POST("quarters/{id}/start")
    suspend fun startQuarter(@Path("id") id: String): Map<String, Any>

    /** 쿼터 종료. */
    @POST("quarters/{id}/stop")
    suspend fun stopQuarter(@Path("id") id: String): Map<String, Any>
}
