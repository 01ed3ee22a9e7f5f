package vendor

/** One entry of the vendor detail cache. */
data class VendorDetailItem(val name: String?, val detail: String?)
