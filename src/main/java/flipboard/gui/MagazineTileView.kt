package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import flipboard.model.Author
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.AppManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import melsarix.MelsaRixItem
import app.math.StringFormatter

class MagazineTileView(context: Context) : MarginViewGroup(context) {
    private val backgroundImageView: FLMediaView by ViewBindings.bindView(this, R.id.magazine_tile_image)
    val titleTextView: TextView by ViewBindings.bindView(this, R.id.magazine_tile_title)
    private val subtitleTextView by ViewBindings.bindView<TextView>(
        this,
        R.id.magazine_tile_subtitle
    )
    private val typeIconView by ViewBindings.bindView<ImageView>(
        this,
        R.id.magazine_tile_type_icon
    )
    private val privateIconView by ViewBindings.bindView<ImageView>(
        this,
        R.id.magazine_tile_private_icon
    )
    private val iconsSpacerView by ViewBindings.bindView<View>(
        this,
        R.id.magazine_tile_icons_right_spacer
    )
    private val optionsIconView by ViewBindings.bindView<ImageView>(
        this,
        R.id.magazine_tile_options
    )

    init {
        LayoutInflater.from(this.context).inflate(R.layout.magazine_tile, this)
    }

    private fun bindBoardInfo(boardInfo: TocSection, hasActionMenu: Boolean, gradientId: Int) {
        backgroundImageView.reset()
        val flintSection: Section? = AppManager.instance.user.findSectionByRemoteId(boardInfo.remoteid)
        val heroImage = flintSection?.coverItem?.availableImage
        ImageLoader.with(context).placeholder(gradientId).load(heroImage).into(backgroundImageView)
        subtitleTextView.text = ""
        titleTextView.text = boardInfo.title
        privateIconView.visibility = View.VISIBLE
        typeIconView.visibility = if (boardInfo.rootTopic != null) VISIBLE else GONE
        typeIconView.setImageResource(R.drawable.ic_personalize)
        if (hasActionMenu) {
            optionsIconView.visibility = View.VISIBLE
        } else {
            optionsIconView.visibility = GONE
        }
    }

    private fun bindMagazine(
        magazine: Magazine,
        isUserMagazineList: Boolean,
        hasActionMenu: Boolean,
        placeholder: Int
    ) {
        backgroundImageView.reset()
        ImageLoader.with(context).placeholder(placeholder).load(magazine.image).into(backgroundImageView)
        privateIconView.visibility = GONE
        typeIconView.visibility = GONE
        subtitleTextView.text = ""
        titleTextView.text = magazine.title
        if (isUserMagazineList) {
            privateIconView.visibility = if (magazine.isMagazineVisible()) GONE else VISIBLE
            val magazineOwner: Author? = magazine.author
            if (magazineOwner?.userid != AppManager.instance.user.uid) {
                typeIconView.setImageResource(R.drawable.ic_group_small)
                typeIconView.visibility = View.VISIBLE
                subtitleTextView.text = if (magazine.author?.authorDisplayName != null)
                    StringFormatter.format(
                        resources.getString(R.string.toc_magazine_byline),
                        magazine.author.authorDisplayName
                    )
                else
                    null
            }
        }
        optionsIconView.visibility = if (hasActionMenu) VISIBLE else GONE
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val helper = MarginViewGroup
        val width = right - left - paddingRight
        val height = bottom - top - paddingBottom
        helper.layoutCentered(backgroundImageView, paddingLeft, paddingTop, width, height)
        val optionsRight = width - helper.layoutRight(optionsIconView, width, paddingTop, height, Gravity.TOP)
        val textRight = optionsRight
        var textBottom = paddingTop
        textBottom += helper.layoutTop(titleTextView, textBottom, paddingLeft, textRight, Gravity.START)
        helper.layoutTop(subtitleTextView, textBottom, paddingLeft, width, Gravity.START)
        val iconsRight = width - helper.layoutRight(iconsSpacerView, width, paddingTop, height, Gravity.BOTTOM)
        val privateLeft = iconsRight - helper.layoutRight(typeIconView, iconsRight, paddingTop, height, Gravity.BOTTOM)
        helper.layoutRight(privateIconView, privateLeft, paddingTop, height, Gravity.BOTTOM)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val helper = MarginViewGroup
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)

        // Tiles must have square dimensions
        val widthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY)
        measureChildView(backgroundImageView, widthSpec, heightSpec)
        measureChildView(optionsIconView, widthSpec, heightSpec)
        val usedWidth: Int = helper.getOuterWidth(optionsIconView)
        measureChildWithMargins(titleTextView, widthSpec, usedWidth, heightSpec, 0)
        measureChildView(iconsSpacerView, widthSpec, heightSpec)
        measureChildView(typeIconView, widthSpec, heightSpec)
        measureChildView(privateIconView, widthSpec, heightSpec)
        val usedHeight: Int = helper
            .getOuterHeight(titleTextView) + Math.max(
            helper.getOuterHeight(typeIconView),
            helper.getOuterHeight(privateIconView)
        )
        measureChildWithMargins(subtitleTextView, widthSpec, 0, heightSpec, usedHeight)
        super.onMeasure(widthSpec, heightSpec)
    }

    fun bindGridItem(
        melsaRixItem: MelsaRixItem,
        isUserMagazineList: Boolean,
        hasActionMenu: Boolean,
        gradientId: Int
    ) {
        return when (melsaRixItem) {
            is MelsaRixItem.HeaderItem -> Unit

            is MelsaRixItem.SmartMagazinesPromo -> Unit

            is MelsaRixItem.MagazineItem -> {
                bindMagazine(
                    melsaRixItem.magazine,
                    isUserMagazineList,
                    hasActionMenu,
                    gradientId
                )
            }

            is MelsaRixItem.BoardItem -> {
                bindBoardInfo(melsaRixItem.board, hasActionMenu, gradientId)
            }
        }
    }
    fun bindTocSection(tocSection: TocSection, gradientId: Int) {
        backgroundImageView.reset()
        ImageLoader.with(context).placeholder(gradientId).load(tocSection.image).into(backgroundImageView)
        subtitleTextView.text = ""
        titleTextView.text = tocSection.title
        privateIconView.visibility = GONE
        typeIconView.visibility = GONE
        optionsIconView.visibility = GONE
    }
}
