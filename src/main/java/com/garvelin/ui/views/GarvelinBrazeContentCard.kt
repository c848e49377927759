/*
 * Displays a single Braze content card inside a ConstraintLayout. At construction a Kind is fixed,
 * taken from the override or else the XML attribute. The Kind picks the classic or banner layout
 * to inflate, then the child views are bound and all hidden. Each update() call shows the card
 * wrapper and logs an impression. It then wires a click listener that logs the click and routes
 * the card URL through onClick, and binds only the fields the card's type carries. create() builds
 * an instance whose Kind already matches a given card and applies the skin.
 */
package com.garvelin.ui.views

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.braze.enums.CardType
import com.braze.models.cards.CaptionedImageCard
import com.braze.models.cards.Card
import com.braze.models.cards.ImageOnlyCard
import com.braze.models.cards.ShortNewsCard
import com.braze.models.cards.TextAnnouncementCard
import com.braze.ui.actions.brazeactions.BrazeActionParser
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import com.garvelin.library.ui.DeepLinkProcessor
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.ui.skin.Skinnable
import com.garvelin.library.utilities.DeepLinkUtility
import com.garvelin.library.utilities.PixelUtility
import com.garvelin.library.utilities.readAndApplySkin
import com.garvelin.ui.R
import com.garvelin.ui.utils.runIfRedesign

/**
 * Wrapper for the Braze Content Card
 */
class GarvelinBrazeContentCard
/**
 * JvmOverloads generates the Java constructors for the trailing defaults, so the (Context,
 * AttributeSet) form used by XML inflation exists.
 */
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    kindOverride: Kind? = null
) : ConstraintLayout(context, attrs, defStyleAttr), Skinnable {

    // The attribute integer is used as an index into values(), so reordering these constants
    // changes which kind each attribute value selects.
    enum class Kind { DEFAULT, TEXT_ANNOUNCEMENT, SHORT_NEWS, IMAGE, CAPTIONED_IMAGE }

    // Resolved once per instance; kindOverride wins over XML, and a missing cardType attribute
    // reads as 0, which is DEFAULT.
    val kind = context.theme
            .obtainStyledAttributes(
                attrs,
                R.styleable.GarvelinBrazeContentCardClassic, 0, 0)
            .let { tha ->
                try {
                    kindOverride ?: Kind.values()[tha.getInteger(R.styleable.GarvelinBrazeContentCardClassic_cardType, 0) ]
                } finally {
                    // Runs in finally so the TypedArray is recycled even if the index lookup
                    // throws.
                    tha.recycle()
                }
            }

    // These lateinit fields are assigned by bindViews from init, so any member runs only after
    // they are set.
    private lateinit var image: ImageView
    private lateinit var title: TextView
    private lateinit var caption: TextView
    private lateinit var optionalLink: TextView
    private lateinit var cardWrapper: CardView
    // Nullable because findViewById returns null when the inflated layout lacks clTextWrapper;
    // every use goes through a safe call.
    private var bannerCardTextWrapper: ConstraintLayout? = null

    override var skin: Skin? = null

    override fun getSkinnableChildren(): List<Any> {
        // Only the optional link view is handed to skinning; other children keep their layout
        // styling.
        return listOf(findViewById<View>(R.id.tvOptionalLink))
    }

    init {

        val bannerCardLayoutId = R.layout.view_garvelin_braze_content_card_banner
        val classicCardLayoutId = R.layout.view_garvelin_braze_content_card_classic

        // Text-only kinds use the classic layout and image kinds the banner one, for example
        // CAPTIONED_IMAGE gets the banner layout.
        val layoutId = when (kind) {
            Kind.DEFAULT, Kind.TEXT_ANNOUNCEMENT, Kind.SHORT_NEWS -> classicCardLayoutId
            Kind.IMAGE, Kind.CAPTIONED_IMAGE -> bannerCardLayoutId
        }

        // attachToRoot is true, so the inflated views become children of this view; bindViews must
        // come after this and hideAll after bindViews, or the lateinit fields would be read unset.
        LayoutInflater.from(context).inflate(layoutId, this, true)
        bindViews()
        hideAll()
    }

    // Resets every bound view to GONE; update calls this only when the incoming card's kind
    // differs from this view's kind.
    fun hideAll() {
        image.visibility = View.GONE
        title.visibility = View.GONE
        caption.visibility = View.GONE
        optionalLink.visibility = View.GONE
        cardWrapper.visibility = View.GONE
        bannerCardTextWrapper?.visibility = View.GONE
    }

    // Applies only when runIfRedesign runs its block, setting 8dp left and right margins and zero
    // top and bottom; the cast requires the wrapper's parent to supply margin layout params.
    fun setUpMargins() {
        runIfRedesign {
            cardWrapper.also { card ->
                (card.layoutParams as ViewGroup.MarginLayoutParams)
                    .setMargins(PixelUtility.dpToPixels(card.resources, 8), 0, PixelUtility.dpToPixels(card.resources, 8), 0)
            }
        }
    }

    private fun bindImage(url: String?) {
        // Scales the bitmap to the full screen width while keeping its aspect ratio: a 600x300
        // source on a 1080px-wide screen gives ratio 0.5 and a 1080x540 result.
        val transformation = object : Transformation {
            override fun transform(source: Bitmap): Bitmap {
                val targetWidth = Resources.getSystem().displayMetrics.widthPixels

                val aspectRatio = source.height.toDouble() / source.width.toDouble()
                val targetHeight = (targetWidth * aspectRatio).toInt()
                val result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false)
                if (result != source) {
                    // Same bitmap is returned if sizes are the same
                    source.recycle()
                }
                return result
            }

            override fun key(): String {
                // Picasso uses this key to tell transformed results apart in its cache, and it is
                // the same for every load here.
                return "brazeDecommissionBanner"
            }
        }

        // Turned off so the card adds no extra corner padding around the image.
        cardWrapper.preventCornerOverlap = false
        Picasso.get().load(url).transform(transformation).into(image)
        image.visibility = View.VISIBLE
    }


    // Unlike bindTextViewValue, this always writes the text, even when blank, so no earlier value
    // lingers on a hidden view.
    private fun bindTextViewUrlValue(view: TextView, value: String?) {
        view.visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
        view.text = value
    }

    // When the value is blank only the visibility changes, so the earlier text stays set on the
    // hidden view.
    private fun bindTextViewValue(view: TextView, value: String?) {
        if (value.isNullOrBlank()) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view.text = value
        }
    }

    private fun bindViews() {
        image = findViewById(R.id.ivImage)
        title = findViewById(R.id.tvTitle)
        caption = findViewById(R.id.tvCaption)
        optionalLink = findViewById(R.id.tvOptionalLink)
        cardWrapper = findViewById(R.id.garvelinBrazeCard)
        bannerCardTextWrapper = findViewById(R.id.clTextWrapper)
    }

    // When the kinds match, views shown for an earlier card are not reset here; only the binders
    // below hide fields that are blank in the new card.
    fun <T> update(card: Card, deeplinkReceivingClass: Class<T>) {
        if (brazeCardToKind(card) != kind) {
            hideAll()
        }
        cardWrapper.visibility = View.VISIBLE
        card.logImpression()
        val cardUrl = card.url
        // run returns Unit when the URL is present, so the elvis branch runs only for a null URL
        // and clears any listener left from an earlier card.
        cardUrl?.run {
            cardWrapper.setOnClickListener {
                it.addRipple()
                card.logClick()
                onClick(cardUrl, deeplinkReceivingClass)
            }
        } ?: cardWrapper.setOnClickListener(null)
        when (card.cardType) {
            // DEFAULT cards are bound like TEXT_ANNOUNCEMENT when they are text announcement
            // cards. Card types not listed here only show the empty wrapper.
            CardType.DEFAULT -> {
                (card as? TextAnnouncementCard)?.run {
                    // The qualifier is needed because inside run the card's own title property
                    // shadows this view's title field.
                    bindTextViewValue(this@GarvelinBrazeContentCard.title, this.title)
                    bindTextViewValue(caption, description)
                    bindTextViewUrlValue(optionalLink, domain)
                }
            }
            CardType.TEXT_ANNOUNCEMENT -> {
                (card as TextAnnouncementCard).run {
                    bindTextViewValue(this@GarvelinBrazeContentCard.title, this.title)
                    bindTextViewValue(caption, description)
                    bindTextViewUrlValue(optionalLink, domain)
                }
            }
            CardType.IMAGE -> {
                (card as ImageOnlyCard).run {
                    bindImage(imageUrl)
                }
            }
            CardType.CAPTIONED_IMAGE -> {
                (card as CaptionedImageCard).run {
                    // The text wrapper is shown only for captioned images; a plain IMAGE card
                    // leaves it hidden.
                    bannerCardTextWrapper?.visibility = View.VISIBLE
                    bindImage(imageUrl)
                    bindTextViewValue(this@GarvelinBrazeContentCard.title, this.title)
                    bindTextViewValue(caption, description)
                    bindTextViewUrlValue(optionalLink, domain)
                }
            }
            CardType.SHORT_NEWS -> {
                (card as ShortNewsCard).run {
                    // SHORT_NEWS uses the classic layout, yet it still loads an image into ivImage
                    // there.
                    bindImage(imageUrl)
                    bindTextViewValue(this@GarvelinBrazeContentCard.title, this.title)
                    bindTextViewValue(caption, description)
                    bindTextViewUrlValue(optionalLink, domain)
                }
            }
            else -> {}
        }
    }

    // Routing is tried in order: a Braze action URI is executed, then a string URLUtil accepts as
    // a URL opens with ACTION_VIEW, and anything else is trimmed into a deep-link intent. That
    // intent goes to the context when it is a DeepLinkProcessor, and to startActivity otherwise.
    private fun <T> onClick(cardUrl: String?, deeplinkReceivingClass: Class<T>) {
        cardUrl?.let { url ->
            with(Uri.parse(url)) {
                when {
                    with(BrazeActionParser) { isBrazeActionUri() } -> {
                        BrazeActionParser.execute(context, this)
                    }
                    URLUtil.isValidUrl(url) -> {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                    else -> {

                        DeepLinkUtility.getDeepLinkIntent(context,
                            DeepLinkUtility.trimExternalDeepLink(url),
                            deeplinkReceivingClass).let { intent ->
                            when (context) {
                                is DeepLinkProcessor -> {
                                    (context as DeepLinkProcessor).processDeepLink(intent)
                                }
                                else -> context.startActivity(intent)
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {

        @JvmStatic
        fun brazeCardToKind(card: Card) = when (card.cardType) {
            CardType.DEFAULT -> Kind.DEFAULT
            CardType.TEXT_ANNOUNCEMENT -> Kind.TEXT_ANNOUNCEMENT
            CardType.IMAGE -> Kind.IMAGE
            CardType.CAPTIONED_IMAGE -> Kind.CAPTIONED_IMAGE
            CardType.SHORT_NEWS -> Kind.SHORT_NEWS
            else -> Kind.DEFAULT
        }

        @JvmStatic
        fun create(ctx: Context, card: Card) : GarvelinBrazeContentCard {

            // Passing the kind as an override makes the chosen layout match this card, so a later
            // update with the same card does not trigger hideAll.
            return GarvelinBrazeContentCard(ctx, kindOverride = brazeCardToKind(card))
                    .apply {
                        id = R.id.braze_content_card
                        readAndApplySkin(ctx)
                    }
        }
    }

}
