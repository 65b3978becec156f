package repository

import android.content.Context
import android.location.Address

/**
 * Turns a typed address into the addresses it may name.
 */
interface AddressRepository {
    suspend fun getAddress(context: Context, address: String): List<Address>
}
