/*
 * Builds a test screen in code for loading, showing and checking a rewarded video ad. onCreate
 * puts a toolbar, text lines, two inputs and three buttons into a scrolling column, then starts
 * the ad SDK if needed and, once it is ready, shows the SDK version and asks RewardAdManager to
 * load an ad. The load reads a user id from the first input and a count from the second. The show
 * button only acts once something else sets rewardVideoAd; this file only clears it. onDestroy
 * releases the ad and the manager's slot.
 */
package com.peldelia.clone.ad

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd

import ads.RewardAdManager

import codec.XorDecoder

import sdk.AdSdkInitializer

import strings.StringBuilderUtils

class RewardAdTestActivity : AppCompatActivity() {

    /**
     * JvmField makes this a plain field with no getter or setter, so Java code can assign the
     * loaded ad directly.
     */
    @JvmField
    var rewardVideoAd: TTRewardVideoAd? = null

    /**
     * Every lateinit view below is assigned in onCreate; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var statusText: TextView
    lateinit var sdkVersionText: TextView
    lateinit var errorText: TextView
    lateinit var infoText: TextView
    lateinit var detailText: TextView
    lateinit var titleInput: EditText
    lateinit var amountInput: EditText
    lateinit var showButton: Button
    lateinit var loadButton: Button
    lateinit var verifyButton: Button

    /**
     * The cast truncates toward zero: 16 dp at density 2.75 gives 44.0, so 44, and 3 dp at density
     * 1.5 gives 4.5, so 4.
     */
    fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    fun getStatusBarHeight(): Int {
        // getIdentifier returns 0 when no matching resource exists, and the check below then
        // yields 0, which leaves the toolbar without top padding.
        val id = resources.getIdentifier(XorDecoder.decode(byteArrayOf(), byteArrayOf()), XorDecoder.decode(byteArrayOf(), byteArrayOf()), XorDecoder.decode(byteArrayOf(), byteArrayOf()))
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    /**
     * The color argument is written into the text as a number, not applied as a text color.
     */
    fun showMessage(color: Int, msg: String?) {
        // -1 without a message hides the error line
        if (color == -1 && msg == null) {
            errorText.visibility = View.GONE
        } else {
            // In all other cases, including -1 with a message, the line is rebuilt as the number
            // prefix, a separator, then the message or a fallback when msg is null.
            val builder = StringBuilder()
            StringBuilderUtils.appendDecodedWithInt(byteArrayOf(), byteArrayOf(), builder, color)
            errorText.text = builder.append(XorDecoder.decode(byteArrayOf(), byteArrayOf()))
                .append(msg ?: XorDecoder.decode(byteArrayOf(), byteArrayOf()))
                .toString()
            errorText.visibility = View.VISIBLE
        }
    }

    fun setStatus(s: String) {
        // The new status replaces the old one and always carries the same fixed prefix.
        statusText.text = XorDecoder.decode(byteArrayOf(), byteArrayOf()) + s
    }

    fun loadRewardAd() {
        // Returns silently while the SDK is not ready, so pressing the load button during startup
        // does nothing.
        if (!AdSdkInitializer.isInitialized()) return
        // ifBlank also catches text that is only spaces, which falls back to the default id.
        val userId = titleInput.text.toString().ifBlank { XorDecoder.decode(byteArrayOf(), byteArrayOf()) }
        // Empty text, "abc" or a value too large for Int such as "99999999999" all give null and
        // so become 1; "3" gives 3.
        val ruleNum = amountInput.text.toString().toIntOrNull() ?: 1
        // The same slot is used by verify and destroy, so all three act on one ad.
        RewardAdManager.loadRewardAd(this, RewardAdManager.slot, userId, ruleNum)
    }

    fun showSdkVersion() {
        // runCatching turns any exception into the default text, while a null manager or version
        // keeps the prefix with a fallback value.
        sdkVersionText.text = runCatching {
            val v = TTAdSdk.getAdManager()?.sdkVersion ?: XorDecoder.decode(byteArrayOf(-108), byteArrayOf())
            XorDecoder.decode(byteArrayOf(), byteArrayOf()) + v
        }.getOrDefault(XorDecoder.decode(byteArrayOf(), byteArrayOf()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Measured first so the toolbar can pad its top by this height and keep its title below
        // the status bar.
        val statusH = getStatusBarHeight()

        val toolbar = Toolbar(this, null).apply {
            title = XorDecoder.decode(byteArrayOf(), byteArrayOf())
            setTitleTextColor(0xFF333333.toInt())
            setBackgroundColor(Color.WHITE)
            setPadding(0, statusH, 0, 0)
        }
        // AppCompat throws IllegalStateException here if the window already has an action bar from
        // its theme.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // The up arrow simply closes the screen.
        toolbar.setNavigationOnClickListener { finish() }

        val titleText = TextView(this).apply {
            val suffix = XorDecoder.decode(byteArrayOf(), byteArrayOf())
            text = XorDecoder.decode(byteArrayOf(), byteArrayOf()) + suffix
            textSize = 12f
            setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(4))
        }

        val descriptionText = TextView(this).apply {
            text = XorDecoder.decode(byteArrayOf(), byteArrayOf())
            textSize = 11f
            setPadding(dpToPx(16), dpToPx(2), dpToPx(16), dpToPx(8))
        }

        val tipText = TextView(this).apply {
            text = XorDecoder.decode(byteArrayOf(), byteArrayOf())
            textSize = 11f
            setPadding(dpToPx(16), dpToPx(2), dpToPx(16), dpToPx(6))
            setTextColor(0xFF666666.toInt())
        }

        statusText = TextView(this).apply {
            setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8))
            textSize = 14f
            text = XorDecoder.decode(byteArrayOf(), byteArrayOf())
        }

        sdkVersionText = TextView(this).apply {
            text = XorDecoder.decode(byteArrayOf(), byteArrayOf())
            textSize = 11f
            setPadding(dpToPx(16), dpToPx(2), dpToPx(16), dpToPx(4))
        }

        errorText = TextView(this).apply {
            textSize = 11f
            setPadding(dpToPx(16), dpToPx(4), dpToPx(16), dpToPx(6))
            setTextColor(0xFFB00020.toInt())
            visibility = View.GONE
        }

        infoText = TextView(this).apply {
            text = XorDecoder.decode(byteArrayOf(), byteArrayOf())
            textSize = 12f
            setPadding(dpToPx(16), dpToPx(4), dpToPx(16), dpToPx(8))
        }

        detailText = TextView(this).apply {
            text = XorDecoder.decode(byteArrayOf(), byteArrayOf())
            textSize = 11f
            setPadding(dpToPx(16), dpToPx(4), dpToPx(16), dpToPx(6))
            setTextColor(0xFF666666.toInt())
        }

        showButton = Button(this).apply {
            text = XorDecoder.decode(byteArrayOf(), byteArrayOf())
            setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12))
            // Starts disabled, and nothing in this file enables it.
            isEnabled = false
        }

        val inputLabel = TextView(this).apply {
            text = XorDecoder.decode(byteArrayOf(), byteArrayOf())
            textSize = 12f
            setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(2))
        }

        titleInput = EditText(this).apply {
            hint = XorDecoder.decode(byteArrayOf(), byteArrayOf())
            setText(XorDecoder.decode(byteArrayOf(), byteArrayOf()))
            setPadding(dpToPx(16), dpToPx(4), dpToPx(16), dpToPx(4))
        }

        amountInput = EditText(this).apply {
            hint = XorDecoder.decode(byteArrayOf(), byteArrayOf())
            setText(XorDecoder.decode(byteArrayOf(), byteArrayOf()))
            setPadding(dpToPx(16), dpToPx(4), dpToPx(16), dpToPx(8))
        }

        loadButton = Button(this).apply {
            text = XorDecoder.decode(byteArrayOf(), byteArrayOf())
            setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12))
        }

        verifyButton = Button(this).apply {
            text = XorDecoder.decode(byteArrayOf(), byteArrayOf())
            setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12))
            // Also starts disabled, and nothing here enables it.
            isEnabled = false
        }

        // The addView order is the top-to-bottom order on screen.
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(16))
            addView(titleText)
            addView(descriptionText)
            addView(tipText)
            addView(statusText)
            addView(sdkVersionText)
            addView(errorText)
            addView(infoText)
            addView(detailText)
            addView(showButton)
            addView(inputLabel)
            addView(titleInput)
            addView(amountInput)
            addView(loadButton)
            addView(verifyButton)
        }

        // A ScrollView allows only one direct child, so every view goes inside content first.
        val scrollView = ScrollView(this).apply {
            addView(content)
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            addView(scrollView)
        }

        setContentView(root)

        // Both branches end with showSdkVersion and then loadRewardAd; in the first they wait for
        // the init callback, since loadRewardAd would return early before then.
        if (!AdSdkInitializer.isInitialized()) {
            setStatus(XorDecoder.decode(byteArrayOf(), byteArrayOf()))
            AdSdkInitializer.initialize(this) {
                showSdkVersion()
                loadRewardAd()
            }
        } else {
            setStatus(XorDecoder.decode(byteArrayOf(), byteArrayOf()))
            showSdkVersion()
            loadRewardAd()
        }

        loadButton.setOnClickListener { loadRewardAd() }

        showButton.setOnClickListener {
            // A local copy lets the null check hold even if the field changes before the call.
            val ad = rewardVideoAd
            if (ad != null) {
                // Hides any earlier error line before the ad opens.
                showMessage(-1, null)
                ad.showRewardVideoAd(this)
            }
        }

        verifyButton.setOnClickListener {
            RewardAdManager.verifyReward(RewardAdManager.slot)
        }
    }

    override fun onDestroy() {
        // The mediation manager is destroyed before the field is cleared, and the shared slot is
        // then released before the superclass teardown.
        rewardVideoAd?.mediationManager?.destroy()
        rewardVideoAd = null
        RewardAdManager.destroy(RewardAdManager.slot)
        super.onDestroy()
    }
}
