/*
 * Checks that each core-telecom extension AIDL call made on a Proxy reaches a recording Stub
 * implementation with the expected transaction code and arguments. remote() wraps each Stub in a
 * Remote binder and asserts that asInterface gives back a Proxy. Remote decodes the raw Parcel by
 * a per-call layout, logs it, then forwards to the Stub. check() sets that layout, runs one call
 * and expects exactly two log entries: the wire decoding, then the implementation's rec(). A
 * listener an implementation receives is kept in got, so the next check can call back through it.
 */
package androidx.core.telecom.extensions

import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Every call goes through Stub.asInterface on a binder that is not the stub's local object, so the
 * Proxy marshals it into a Parcel and the Stub's onTransact unmarshals it. The binder in between
 * logs the transaction code and the arguments read in core-telecom's AIDL wire order, so a changed
 * code or argument order fails even when Proxy and Stub are changed together.
 */
@RunWith(RobolectricTestRunner::class)
class ExtensionBindersTest {
    /**
     * Remote.onTransact and rec append here in call order. check clears it before each call.
     */
    private val log = mutableListOf<String>()
    private var wire = "" // wire layout of the current call: one letter per argument, see read()
    /**
     * Replaced only when a call carries an IInterface argument. After a call with a null listener,
     * it still holds the previous one.
     */
    private var got: IInterface? = null // the last listener an implementation received

    /** Attaches no interface, so queryLocalInterface gives null; forwards to the stub. */
    private inner class Remote(private val stub: Binder) : Binder() {
        /**
         * enforceInterface first reads and checks the interface token the Proxy wrote, and the
         * arguments follow it. Forwarding afterwards works because Binder.transact rewinds data to
         * position 0 before onTransact, so the Stub reads the same bytes from the token on.
         */
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            data.enforceInterface(stub.interfaceDescriptor!!)
            // A layout that does not match the parcel can make reading throw. The failure is
            // logged as text instead, so the two-entry comparison in check fails and shows the
            // layout.
            log += "#$code" + runCatching { args(*wire.map { read(data, it) }.toTypedArray()) }
                .getOrElse { "(not laid out as $wire: $it)" }
            return stub.transact(code, data, reply, flags)
        }
    }

    /**
     * Each letter reads one argument in AIDL parcel form. Booleans travel as ints. A nullable Uri
     * is preceded by an int flag, and 0 means null with no body. Any other letter, 'P' in these
     * tests, reads a typed ParticipantParcelable array.
     */
    private fun read(p: Parcel, c: Char): Any? = when (c) {
        'i' -> p.readInt()
        'z' -> p.readInt() != 0
        's' -> p.readString()
        'I' -> p.createIntArray()
        'S' -> p.createStringArray()
        'b' -> p.readStrongBinder()
        'u' -> if (p.readInt() != 0) Uri.CREATOR.createFromParcel(p) else null
        else -> p.createTypedArray(ParticipantParcelable.CREATOR)
    }

    /**
     * Arrays print by content, and any binder or interface prints as "binder". This makes the
     * IBinder read off the wire and the proxy the implementation receives render the same, and
     * null renders as "null" on both sides.
     */
    private fun args(vararg a: Any?) = a.joinToString(prefix = "(", postfix = ")") {
        when (it) {
            is IntArray -> it.contentToString()
            is Array<*> -> it.contentToString()
            is IInterface, is IBinder -> "binder"
            else -> "$it"
        }
    }

    private fun rec(name: String, vararg a: Any?) {
        // Kept so a test can call through the listener the implementation was handed. That
        // listener is itself a Proxy over a Remote, so its calls are logged too.
        a.filterIsInstance<IInterface>().forEach { got = it }
        log += name + args(*a)
    }

    /**
     * Remote attaches no interface, so asInterface cannot return the Stub itself. The assertion
     * ensures every call really crosses a Parcel.
     */
    private fun <T : IInterface> remote(stub: Binder, asInterface: (IBinder) -> T): T =
        asInterface(Remote(stub)).also { assertEquals("asInterface", "Proxy", it.javaClass.simpleName) }

    /** [call] must reach the implementation as transaction [code] laid out on the wire as [layout]. */
    private fun check(code: Int, layout: String, call: String, block: () -> Unit) {
        log.clear()
        wire = layout
        block()
        // The expected log takes the argument text from call. For code 2 and "onFailure(7, boom)"
        // it is ["#2(7, boom)", "onFailure(7, boom)"]. Any extra transaction adds an entry and
        // fails.
        assertEquals(call, listOf("#$code" + call.substring(call.indexOf('(')), call), log)
    }

    private fun callback() = remote(object : IActionsResultCallback.Stub() {
        override fun onSuccess() = rec("onSuccess")
        override fun onFailure(errorCode: Int, msg: String?) = rec("onFailure", errorCode, msg)
    }, IActionsResultCallback.Stub::asInterface)

    private fun callDetails() = remote(object : ICallDetailsListener.Stub() {
        override fun setCallUri(uri: Uri?) = rec("setCallUri", uri)
        override fun finishSync() = rec("finishSync")
    }, ICallDetailsListener.Stub::asInterface)

    private fun callIcon() = remote(object : ICallIconStateListener.Stub() {
        override fun updateCallIconUri(uri: Uri?) = rec("updateCallIconUri", uri)
        override fun finishSync() = rec("finishSync")
    }, ICallIconStateListener.Stub::asInterface)

    private fun silenceActions() = remote(object : ILocalSilenceActions.Stub() {
        override fun setIsLocallySilenced(on: Boolean, cb: IActionsResultCallback?) =
            rec("setIsLocallySilenced", on, cb)
    }, ILocalSilenceActions.Stub::asInterface)

    private fun silenceState() = remote(object : ILocalSilenceStateListener.Stub() {
        override fun updateIsLocallySilenced(on: Boolean) = rec("updateIsLocallySilenced", on)
        override fun finishSync(cb: ILocalSilenceActions?) = rec("finishSync", cb)
        override fun updateCanUserUpdateSilence(can: Boolean) = rec("updateCanUserUpdateSilence", can)
    }, ILocalSilenceStateListener.Stub::asInterface)

    private fun meetingSummary() = remote(object : IMeetingSummaryStateListener.Stub() {
        override fun updateCurrentSpeaker(name: String?) = rec("updateCurrentSpeaker", name)
        override fun updateParticipantCount(n: Int) = rec("updateParticipantCount", n)
        override fun finishSync() = rec("finishSync")
    }, IMeetingSummaryStateListener.Stub::asInterface)

    private fun participantActions() = remote(object : IParticipantActions.Stub() {
        override fun setHandRaised(up: Boolean, cb: IActionsResultCallback?) = rec("setHandRaised", up, cb)
        override fun kickParticipant(id: String?, cb: IActionsResultCallback?) = rec("kickParticipant", id, cb)
    }, IParticipantActions.Stub::asInterface)

    private fun participantState() = remote(object : IParticipantStateListener.Stub() {
        override fun updateParticipants(p: Array<ParticipantParcelable>?) = rec("updateParticipants", p)
        override fun updateActiveParticipant(id: String?) = rec("updateActiveParticipant", id)
        override fun updateRaisedHandsAction(ids: Array<String>?) = rec("updateRaisedHandsAction", ids)
        override fun finishSync(cb: IParticipantActions?) = rec("finishSync", cb)
    }, IParticipantStateListener.Stub::asInterface)

    @Test
    fun actionsResultCallbackCallsArriveIntact() {
        val cb = callback()
        check(1, "", "onSuccess()") { cb.onSuccess() }
        // Layout "is" means the int error code goes first, then the message string.
        check(2, "is", "onFailure(7, boom)") { cb.onFailure(7, "boom") }
    }

    @Test
    fun callDetailsListenerCallsArriveIntact() {
        val l = callDetails()
        check(1, "u", "setCallUri(tel:555)") { l.setCallUri(Uri.parse("tel:555")) }
        // A null Uri still uses the 'u' layout: only the 0 flag is written.
        check(1, "u", "setCallUri(null)") { l.setCallUri(null) }
        check(2, "", "finishSync()") { l.finishSync() }
    }

    @Test
    fun callIconStateListenerCallsArriveIntact() {
        val l = callIcon()
        check(1, "u", "updateCallIconUri(content://icons/7)") { l.updateCallIconUri(Uri.parse("content://icons/7")) }
        check(1, "u", "updateCallIconUri(null)") { l.updateCallIconUri(null) }
        check(2, "", "finishSync()") { l.finishSync() }
    }

    @Test
    fun localSilenceActionsCallsArriveIntact() {
        val a = silenceActions()
        // The callback passed here is a fresh Proxy. The implementation receives it as a binder
        // and logs it as "binder".
        check(1, "zb", "setIsLocallySilenced(true, binder)") { a.setIsLocallySilenced(true, callback()) }
        // got is the callback the implementation received, so this call goes through its own
        // Remote as transaction 2.
        check(2, "is", "onFailure(3, busy)") { (got as IActionsResultCallback).onFailure(3, "busy") }
        check(1, "zb", "setIsLocallySilenced(false, null)") { a.setIsLocallySilenced(false, null) }
    }

    @Test
    fun localSilenceStateListenerCallsArriveIntact() {
        val l = silenceState()
        check(1, "z", "updateIsLocallySilenced(true)") { l.updateIsLocallySilenced(true) }
        // Code 3 falls between updateIsLocallySilenced (1) and finishSync (2) in the expected
        // numbering, so each method has its own fixed code.
        check(3, "z", "updateCanUserUpdateSilence(false)") { l.updateCanUserUpdateSilence(false) }
        check(2, "b", "finishSync(binder)") { l.finishSync(silenceActions()) }
        // Calls back through the actions interface that finishSync delivered, which reaches
        // silenceActions' implementation as code 1.
        check(1, "zb", "setIsLocallySilenced(true, null)") { (got as ILocalSilenceActions).setIsLocallySilenced(true, null) }
        check(2, "b", "finishSync(null)") { l.finishSync(null) }
    }

    @Test
    fun meetingSummaryStateListenerCallsArriveIntact() {
        val l = meetingSummary()
        check(1, "s", "updateCurrentSpeaker(Ann)") { l.updateCurrentSpeaker("Ann") }
        check(2, "i", "updateParticipantCount(4)") { l.updateParticipantCount(4) }
        check(3, "", "finishSync()") { l.finishSync() }
    }

    @Test
    fun participantActionsCallsArriveIntact() {
        val a = participantActions()
        check(1, "zb", "setHandRaised(true, binder)") { a.setHandRaised(true, callback()) }
        check(1, "", "onSuccess()") { (got as IActionsResultCallback).onSuccess() }
        check(1, "zb", "setHandRaised(false, null)") { a.setHandRaised(false, null) }
        check(2, "sb", "kickParticipant(p2, binder)") { a.kickParticipant("p2", callback()) }
        check(2, "is", "onFailure(5, gone)") { (got as IActionsResultCallback).onFailure(5, "gone") }
        check(2, "sb", "kickParticipant(p3, null)") { a.kickParticipant("p3", null) }
    }

    @Test
    fun participantStateListenerCallsArriveIntact() {
        val l = participantState()
        val ann = ParticipantParcelable().apply { id = "p1"; name = "Ann" }
        val bo = ParticipantParcelable().apply { id = "p2"; name = "Bo" }
        // The expected text uses ann's and bo's own toString. The copies read off the wire must
        // print the same for this check to pass.
        check(1, "P", "updateParticipants([$ann, $bo])") { l.updateParticipants(arrayOf(ann, bo)) }
        check(2, "s", "updateActiveParticipant(p2)") { l.updateActiveParticipant("p2") }
        check(3, "S", "updateRaisedHandsAction([p1, p2])") { l.updateRaisedHandsAction(arrayOf("p1", "p2")) }
        check(4, "b", "finishSync(binder)") { l.finishSync(participantActions()) }
        // got now holds the IParticipantActions proxy handed over by finishSync, so
        // kickParticipant arrives as that interface's code 2.
        check(2, "sb", "kickParticipant(p1, null)") { (got as IParticipantActions).kickParticipant("p1", null) }
        check(4, "b", "finishSync(null)") { l.finishSync(null) }
    }

    @Test
    fun capabilityExchangeListenerCallsArriveIntact() {
        val x = remote(object : ICapabilityExchangeListener.Stub() {
            override fun onCreateParticipantExtension(v: Int, a: IntArray?, l: IParticipantStateListener?) =
                rec("participant", v, a, l)
            override fun onCreateCallDetailsExtension(v: Int, a: IntArray?, l: ICallDetailsListener?, pkg: String?) =
                rec("callDetails", v, a, l, pkg)
            override fun onRemoveExtensions() = rec("remove")
            override fun onCreateLocalCallSilenceExtension(v: Int, a: IntArray?, l: ILocalSilenceStateListener?) =
                rec("localSilence", v, a, l)
            override fun onCreateCallIconExtension(v: Int, a: IntArray?, name: String?, l: ICallIconStateListener?) =
                rec("callIcon", v, a, name, l)
            override fun onCreateMeetingSummaryExtension(v: Int, l: IMeetingSummaryStateListener?) =
                rec("meetingSummary", v, l)
        }, ICapabilityExchangeListener.Stub::asInterface)

        // Layout "iIb": the version int, the int array, then the listener binder, in parameter
        // order.
        check(1, "iIb", "participant(1, [1, 2], binder)") { x.onCreateParticipantExtension(1, intArrayOf(1, 2), participantState()) }
        // The participant listener received through the capability exchange must answer on its own
        // interface's codes.
        check(2, "s", "updateActiveParticipant(p1)") { (got as IParticipantStateListener).updateActiveParticipant("p1") }
        // An empty array decodes as "[]" and a null listener as "null".
        check(1, "iIb", "participant(1, [], null)") { x.onCreateParticipantExtension(1, intArrayOf(), null) }

        // The package string is written after the listener binder, as the fourth argument.
        check(2, "iIbs", "callDetails(2, [3], binder, com.example)") { x.onCreateCallDetailsExtension(2, intArrayOf(3), callDetails(), "com.example") }
        check(2, "", "finishSync()") { (got as ICallDetailsListener).finishSync() }
        check(2, "iIbs", "callDetails(2, [3], null, com.example)") { x.onCreateCallDetailsExtension(2, intArrayOf(3), null, "com.example") }

        // onRemoveExtensions carries no arguments, only the interface token, so its layout is
        // empty.
        check(3, "", "remove()") { x.onRemoveExtensions() }

        check(4, "iIb", "localSilence(4, [4, 5], binder)") { x.onCreateLocalCallSilenceExtension(4, intArrayOf(4, 5), silenceState()) }
        check(1, "z", "updateIsLocallySilenced(true)") { (got as ILocalSilenceStateListener).updateIsLocallySilenced(true) }
        check(4, "iIb", "localSilence(4, [4], null)") { x.onCreateLocalCallSilenceExtension(4, intArrayOf(4), null) }

        // Here the name string comes before the listener binder, hence "iIsb" rather than "iIbs".
        check(5, "iIsb", "callIcon(5, [6], Ann's phone, binder)") { x.onCreateCallIconExtension(5, intArrayOf(6), "Ann's phone", callIcon()) }
        check(2, "", "finishSync()") { (got as ICallIconStateListener).finishSync() }
        check(5, "iIsb", "callIcon(5, [6], Ann's phone, null)") { x.onCreateCallIconExtension(5, intArrayOf(6), "Ann's phone", null) }

        // The meeting summary callback takes no int array, so only the version and the binder are
        // on the wire.
        check(6, "ib", "meetingSummary(6, binder)") { x.onCreateMeetingSummaryExtension(6, meetingSummary()) }
        check(2, "i", "updateParticipantCount(3)") { (got as IMeetingSummaryStateListener).updateParticipantCount(3) }
        // A null listener is logged as "null" on both the wire side and the implementation side.
        check(6, "ib", "meetingSummary(6, null)") { x.onCreateMeetingSummaryExtension(6, null) }
    }
}
