package co.briterel.mobile

/**
 * USB vendor ids of the cutters the app drives.
 */
object VendorIds {
    /** Graphtec. */
    val vendorIds = listOf(0x0B4D)
}
