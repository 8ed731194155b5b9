/*
 * Follows the device's network: the callback turns network events into a live NetworkState, and
 * the manager holds the connectivity service it is registered with.
 */
package app.scanner.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.MutableLiveData

abstract class NetworkState(val connected: Boolean) {
    object Available : NetworkState(true)
    object Lost : NetworkState(false)
}

class NetworkCallback : ConnectivityManager.NetworkCallback() {
    val connectionLive = MutableLiveData<NetworkState>()

    override fun onAvailable(network: Network) = connectionLive.postValue(NetworkState.Available)

    override fun onLost(network: Network) = connectionLive.postValue(NetworkState.Lost)
}

/** The client side of the connection the manager watches over. */
class NetworkClient

class InternetManager(context: Context, val networkClient: NetworkClient, val networkCallback: NetworkCallback) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Stops the callback; one that was never registered is ignored. */
    fun unregister() {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: IllegalArgumentException) {
        }
    }
}
