/*
 * Shows one onboarding pager page with a title, an image and a description passed in through
 * newInstance. onCreate copies the arguments into fields. onCreateView then inflates the page and
 * calls initViews, which reads those fields. The binding therefore depends on onCreate running
 * before onCreateView.
 */
package com.garvelin.logbook.fragment.swiper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R

class FtuePagerFragment : Fragment() {
    private lateinit var pagerTitle: GarvelinTextView
    private lateinit var pagerImage: ImageView
    private lateinit var pagerDescription: GarvelinTextView
    private lateinit var title: String
    private var imageId: Int = 0
    private lateinit var description: String

    companion object {
        private const val TITLE = "ftuePagerTitle"
        private const val IMAGE = "ftuePagerImage"
        private const val DESCRIPTION = "ftuePagerDescription"

        /**
         * Although the parameters are nullable, title and description must be non-null, because
         * onCreate asserts both with !!.
         */
        fun newInstance(title: String?, imageId: Int, description: String?): FtuePagerFragment {
            val fragment = FtuePagerFragment()
            val args = Bundle()
            args.putString(TITLE, title)
            args.putInt(IMAGE, imageId)
            args.putString(DESCRIPTION, description)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.item_ftue_view_pager, container, false)
        initViews(view)
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
        // Without arguments the lateinit strings stay unset, and initViews throws when it reads
        // them.
        if (arguments != null) {
            title = arguments.getString(TITLE)!!
            imageId = arguments.getInt(IMAGE)
            description = arguments.getString(DESCRIPTION)!!
        }
    }

    private fun initViews(view: View) {
        pagerTitle = view.findViewById(R.id.pager_title_text)
        pagerDescription = view.findViewById(R.id.pager_description_text)
        pagerImage = view.findViewById(R.id.pager_image)

        // The fields filled in onCreate are pushed into the freshly found views here, each time a
        // view is created.
        pagerTitle.text = title
        pagerDescription.text = description
        pagerImage.setImageResource(imageId)
    }
}
