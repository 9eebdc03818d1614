package com.kakao.sdk.cert.model

import java.util.Date
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 세션 정보
 *
 * @param userId 세션이 발행된 사용자 정보
 * @param sessionStartAt 시작 시각
 * @param sessionEndAt 종료 시각
 */
@Serializable
data class SessionInfo(

    @SerialName("user_id")
    val userId: Long?,

    @SerialName("session_start_at")
    @Contextual
    val sessionStartAt: Date,

    @SerialName("session_end_at")
    @Contextual
    val sessionEndAt: Date
)
