/*
 * Status of a signing transaction. kotlinx.serialization reads it from snake_case JSON, and its
 * Date fields need a contextual serializer. It is also Parcelable, so sendSignStatus can put it in
 * a Bundle for the ResultReceiver.
 */
package com.kakao.sdk.cert.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 전자서명 요청 상태 정보
 *
 * @param txId 트랜잭션 아이디
 * @param requestedAt 전자서명 요청 시각
 * @param requestExpiredAt 전자서명 만료 시각
 * @param signedAt 서명 시각 (서명 전인 경우, null)
 */
@Serializable
data class SignStatusInfo(
    @SerialName("tx_id")
    val txId: String,

    @SerialName("requested_at")
    @Contextual
    val requestedAt: Date?,

    @SerialName("request_expired_at")
    @Contextual
    val requestExpiredAt: Date?,

    @SerialName("signed_at")
    @Contextual
    val signedAt: Date?
) : Parcelable {
    override fun describeContents() = 0

    /**
     * Writes the fields in a fixed order: txId, then the three dates. createFromParcel must read
     * them back in that same order. A null date is written as a null serializable and comes back
     * as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(txId)
        writeSerializable(requestedAt)
        writeSerializable(requestExpiredAt)
        writeSerializable(signedAt)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SignStatusInfo> = Creator()
    }

    class Creator : Parcelable.Creator<SignStatusInfo> {
        /**
         * The !! assumes the parcel came from writeToParcel, which always writes the non-null txId
         * first.
         */
        override fun createFromParcel(parcel: Parcel) = SignStatusInfo(
            txId = parcel.readString()!!,
            requestedAt = parcel.readSerializable() as Date?,
            requestExpiredAt = parcel.readSerializable() as Date?,
            signedAt = parcel.readSerializable() as Date?
        )

        override fun newArray(size: Int) = arrayOfNulls<SignStatusInfo>(size)
    }
}
