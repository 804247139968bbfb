package me.minebex.app.ui

import java.io.IOException
import retrofit2.HttpException

/** 실패한 서버 호출을 사용자에게 보여 줄 문구로 바꾼다: HTTP 상태 → 네트워크 오류 → fallback. */
object AuthErrors {

    fun message(e: Throwable, fallback: String): String = when (e) {
        is HttpException -> when (val code = e.code()) {
            400 -> "입력한 내용을 다시 확인해 주세요."
            401 -> "이메일 또는 비밀번호가 올바르지 않거나 로그인이 만료되었습니다."
            403 -> "이메일 인증이 끝나지 않았거나 권한이 없습니다."
            404 -> "요청한 정보를 찾을 수 없습니다."
            409 -> "이미 가입된 이메일입니다."
            429 -> "요청이 너무 많습니다. 잠시 후 다시 시도해 주세요."
            in 500..599 -> "서버에 문제가 있습니다. 잠시 후 다시 시도해 주세요. (HTTP $code)"
            else -> "$fallback (HTTP $code)"
        }
        is IOException -> "서버에 연결할 수 없습니다. 네트워크 상태를 확인해 주세요."
        else -> fallback
    }
}
