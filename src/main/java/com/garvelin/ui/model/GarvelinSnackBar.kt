/*
 * Closed set of snackbar events; only the sync update carries a success flag.
 */
package com.garvelin.ui.model

sealed class GarvelinSnackBar {
    object ShowOfflineSnackbar : GarvelinSnackBar()
    object ShowServerSyncSnackbar : GarvelinSnackBar()
    class UpdateServerSyncSnackbar(val isSuccess: Boolean) : GarvelinSnackBar()
}
