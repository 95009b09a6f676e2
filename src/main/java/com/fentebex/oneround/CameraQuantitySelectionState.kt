/*
 * Tracks one scanned product through a phase machine: a barcode is previewed, a quantity is
 * chosen, a commit runs and the result is shown. Each asynchronous reply must echo the id recorded
 * when its step began, or it is ignored. Two commit paths exist. One adds a chosen quantity; the
 * other sets the cart to the sales target quantity. Either can be parked as uncertain and resumed
 * with the same id, or rebuilt directly from SCANNING by a restore call. Fields are read-only
 * outside the class and are cleared together by resetValues, so nothing from an earlier product
 * survives a return to SCANNING.
 */
package com.fentebex.oneround

internal class CameraQuantitySelectionState {
    /**
     * UNCERTAIN and TARGET_UNCERTAIN keep their commit ids so the same request can be resumed.
     * LINK_REQUIRED is left only through cancelSelection or reset.
     */
    enum class Phase {
        SCANNING,
        PREVIEWING,
        SELECTING,
        COMMITTING,
        TARGET_COMMITTING,
        SUCCESS,
        UNCERTAIN,
        TARGET_UNCERTAIN,
        LINK_REQUIRED
    }

    /**
     * Every Boolean transition below checks phase first. A call made in the wrong phase returns
     * false and changes nothing.
     */
    var phase = Phase.SCANNING
        private set
    var barcode: String = ""
        private set
    var productName: String = ""
        private set
    var selectionToken: String = ""
        private set
    var cartQuantity: Int = 0
        private set
    var minimumOrderQuantity: Int = 1
        private set
    /**
     * Zero means no upper limit in canAdd.
     */
    var maximumOrderQuantity: Int = 0
        private set
    var salesTargetQuantity: Int = 0
        private set
    var salesTargetAvailable: Boolean = false
        private set
    /**
     * The three ids are compared with plain equality when a reply arrives. Since reset blanks
     * them, and every start or restore call rejects blank ids, a late reply from an earlier scan
     * matches nothing.
     */
    var previewId: String = ""
        private set
    var commitId: String = ""
        private set
    var targetCommitId: String = ""
        private set
    var requestedQuantity: Int = 0
        private set
    var addedQuantity: Int = 0
        private set
    var changedQuantity: Int = 0
        private set
    var lastCommitWasTarget: Boolean = false
        private set

    /**
     * True in every phase except SCANNING, that is, whenever a product is being handled.
     */
    @Synchronized
    fun isLocked(): Boolean = phase != Phase.SCANNING

    @Synchronized
    fun startPreview(value: String, id: String): Boolean {
        if (phase != Phase.SCANNING || value.isBlank() || id.isBlank()) return false
        resetValues()
        barcode = value
        previewId = id
        phase = Phase.PREVIEWING
        return true
    }

    @Synchronized
    fun acceptPreview(
        id: String,
        value: String,
        name: String,
        token: String,
        currentQuantity: Int,
        minimumQuantity: Int,
        maximumQuantity: Int,
        targetQuantity: Int,
        targetAvailable: Boolean
    ): Boolean {
        // The reply must match both the preview id and the barcode. The token must be exactly 64
        // lowercase hexadecimal characters, and the cart quantity cannot be negative.
        if (
            phase != Phase.PREVIEWING ||
            id != previewId ||
            value != barcode ||
            !SELECTION_TOKEN_PATTERN.matches(token) ||
            currentQuantity < 0
        ) {
            return false
        }
        productName = name
        selectionToken = token
        cartQuantity = currentQuantity
        // Out-of-range limits are clamped rather than rejected. A minimum of 0 becomes 1, a
        // negative maximum becomes 0 (no limit), and a negative target becomes 0.
        minimumOrderQuantity = minimumQuantity.coerceAtLeast(1)
        maximumOrderQuantity = maximumQuantity.coerceAtLeast(0)
        salesTargetQuantity = targetQuantity.coerceAtLeast(0)
        // The target is offered only if the flag is set and the clamped quantity is positive. For
        // example, targetAvailable true with targetQuantity -3 leaves it unavailable.
        salesTargetAvailable = targetAvailable && salesTargetQuantity > 0
        phase = Phase.SELECTING
        return true
    }

    @Synchronized
    fun canAdd(quantity: Int): Boolean =
        phase == Phase.SELECTING &&
            quantity in 1..10 &&
            (maximumOrderQuantity <= 0 || cartQuantity.toLong() + quantity <= maximumOrderQuantity)

    fun startCommit(quantity: Int, id: String): Boolean = synchronized(this) {
        if (!canAdd(quantity) || id.isBlank()) return false
        requestedQuantity = quantity
        commitId = id
        phase = Phase.COMMITTING
        true
    }

    fun canMatchSalesTarget(): Boolean = synchronized(this) {
        phase == Phase.SELECTING && salesTargetAvailable && salesTargetQuantity > 0
    }

    /**
     * Only the id is stored; the quantity to reach is already in salesTargetQuantity.
     */
    fun startTargetCommit(id: String): Boolean = synchronized(this) {
        if (!canMatchSalesTarget() || id.isBlank()) return false
        targetCommitId = id
        phase = Phase.TARGET_COMMITTING
        true
    }

    fun acceptCommit(
        id: String,
        requested: Int,
        added: Int,
        authoritativeCartQuantity: Int
    ): Boolean = synchronized(this) {
        // added must be positive but need not equal the requested amount. The cart count comes
        // from the reply rather than cartQuantity + added. For example, requested 3, added 2 and
        // cart 7 store addedQuantity 2 and cartQuantity 7.
        if (
            phase != Phase.COMMITTING ||
            id != commitId ||
            requested != requestedQuantity ||
            added <= 0 ||
            authoritativeCartQuantity < 0
        ) {
            return false
        }
        addedQuantity = added
        cartQuantity = authoritativeCartQuantity
        lastCommitWasTarget = false
        phase = Phase.SUCCESS
        true
    }

    fun acceptTargetCommit(
        id: String,
        matchedTarget: Int,
        before: Int,
        after: Int,
        changed: Int,
        authoritativeCartQuantity: Int
    ): Boolean = synchronized(this) {
        // The reply must be internally consistent. after must equal matchedTarget and the reported
        // cart count, and changed must equal after − before. With before 4 and target 10, changed
        // must be 6. If before exceeds after, changed is negative, and that is still accepted.
        if (
            phase != Phase.TARGET_COMMITTING ||
            id != targetCommitId ||
            matchedTarget <= 0 ||
            before < 0 ||
            after != matchedTarget ||
            authoritativeCartQuantity != after ||
            changed != after - before
        ) {
            return false
        }
        // The server's matchedTarget replaces the stored target, even when it differs from the
        // value offered.
        salesTargetQuantity = matchedTarget
        salesTargetAvailable = true
        changedQuantity = changed
        cartQuantity = authoritativeCartQuantity
        lastCommitWasTarget = true
        phase = Phase.SUCCESS
        true
    }

    /**
     * A matching failure discards everything and returns to SCANNING.
     */
    fun failPreview(id: String): Boolean = synchronized(this) {
        if (phase != Phase.PREVIEWING || id != previewId) return false
        reset()
        true
    }

    fun failCommit(id: String): Boolean = synchronized(this) {
        // An UNCERTAIN commit is not in COMMITTING, so it must be resumed before it can be failed
        // here, or else dropped with reset.
        if (phase != Phase.COMMITTING || id != commitId) return false
        reset()
        true
    }

    fun failTargetCommit(id: String): Boolean = synchronized(this) {
        if (phase != Phase.TARGET_COMMITTING || id != targetCommitId) return false
        reset()
        true
    }

    @Synchronized
    fun markCommitUncertain(id: String): Boolean {
        if (phase != Phase.COMMITTING || id != commitId) return false
        phase = Phase.UNCERTAIN
        return true
    }

    @Synchronized
    fun resumeUncertainCommit(): Boolean {
        // Re-checks that the id and quantity survived, since a restored commit reaches this phase
        // without passing through startCommit.
        if (phase != Phase.UNCERTAIN || commitId.isBlank() || requestedQuantity !in 1..10) return false
        phase = Phase.COMMITTING
        return true
    }

    @Synchronized
    fun markTargetCommitUncertain(id: String): Boolean {
        if (phase != Phase.TARGET_COMMITTING || id != targetCommitId) return false
        phase = Phase.TARGET_UNCERTAIN
        return true
    }

    @Synchronized
    fun resumeUncertainTargetCommit(): Boolean {
        // Requires the target to still be available and positive, as it was when the target commit
        // started.
        if (
            phase != Phase.TARGET_UNCERTAIN ||
            targetCommitId.isBlank() ||
            !salesTargetAvailable ||
            salesTargetQuantity <= 0
        ) {
            return false
        }
        phase = Phase.TARGET_COMMITTING
        return true
    }

    @Synchronized
    fun requireProductLink(id: String): Boolean {
        // Keeps the barcode and every other value. The only exits from LINK_REQUIRED are
        // cancelSelection and reset.
        if (phase != Phase.PREVIEWING || id != previewId || barcode.isBlank()) return false
        phase = Phase.LINK_REQUIRED
        return true
    }

    fun restorePendingCommit(
        value: String,
        name: String,
        token: String,
        knownCartQuantity: Int,
        id: String,
        quantity: Int
    ): Boolean = synchronized(this) {
        // Rebuilds a COMMITTING state straight from SCANNING, skipping the preview. Min, max and
        // target keep their defaults, so canAdd's maximum-quantity check is not applied; only the
        // 1 to 10 range is checked.
        if (
            phase != Phase.SCANNING ||
            value.isBlank() ||
            !SELECTION_TOKEN_PATTERN.matches(token) ||
            id.isBlank() ||
            knownCartQuantity < 0 ||
            quantity !in 1..10
        ) {
            return false
        }
        resetValues()
        barcode = value
        productName = name
        selectionToken = token
        cartQuantity = knownCartQuantity
        commitId = id
        requestedQuantity = quantity
        phase = Phase.COMMITTING
        true
    }

    fun restorePendingTargetCommit(
        value: String,
        name: String,
        token: String,
        knownCartQuantity: Int,
        knownTargetQuantity: Int,
        id: String
    ): Boolean = synchronized(this) {
        // salesTargetAvailable is set true so resumeUncertainTargetCommit's checks hold if this
        // restored commit later becomes uncertain.
        if (
            phase != Phase.SCANNING ||
            value.isBlank() ||
            !SELECTION_TOKEN_PATTERN.matches(token) ||
            knownCartQuantity < 0 ||
            knownTargetQuantity <= 0 ||
            id.isBlank()
        ) {
            return false
        }
        resetValues()
        barcode = value
        productName = name
        selectionToken = token
        cartQuantity = knownCartQuantity
        salesTargetQuantity = knownTargetQuantity
        salesTargetAvailable = true
        targetCommitId = id
        phase = Phase.TARGET_COMMITTING
        true
    }

    fun cancelSelection(): Boolean = synchronized(this) {
        if (phase != Phase.SELECTING && phase != Phase.LINK_REQUIRED) return false
        reset()
        true
    }

    /**
     * SUCCESS persists until this call, so addedQuantity, changedQuantity and lastCommitWasTarget
     * stay readable while the result is shown.
     */
    fun finishSuccess(): Boolean = synchronized(this) {
        if (phase != Phase.SUCCESS) return false
        reset()
        true
    }

    /**
     * Unconditional, and valid from any phase.
     */
    @Synchronized
    fun reset() {
        resetValues()
        phase = Phase.SCANNING
    }

    /**
     * Leaves phase untouched; each caller sets phase itself afterwards. This method has no lock of
     * its own and is called only from synchronized members.
     */
    private fun resetValues() {
        barcode = ""
        productName = ""
        selectionToken = ""
        cartQuantity = 0
        minimumOrderQuantity = 1
        maximumOrderQuantity = 0
        salesTargetQuantity = 0
        salesTargetAvailable = false
        previewId = ""
        commitId = ""
        targetCommitId = ""
        requestedQuantity = 0
        addedQuantity = 0
        changedQuantity = 0
        lastCommitWasTarget = false
    }

    companion object {
        private val SELECTION_TOKEN_PATTERN = Regex("[0-9a-f]{64}")
    }
}
