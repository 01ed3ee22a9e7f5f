package com.peldelia.clone.settings

/** AppStore key: whether the user has granted the app-list permission. */
const val IS_APP_LIST_PERMISSTION_USER_GRANTED = "is_app_list_permission_user_granted"
