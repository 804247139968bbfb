package me.minebex.wear.ui

import me.minebex.shared.network.ApiClient
import me.minebex.shared.network.CreateMatchRequest
import me.minebex.shared.network.CreateMatchResponse

/** 서버에 이번 경기 생성 요청. */
internal suspend fun MatchController.createRemoteMatch(): CreateMatchResponse =
    ApiClient.get(appContext).createMatch(CreateMatchRequest("경기(워치)", null))
