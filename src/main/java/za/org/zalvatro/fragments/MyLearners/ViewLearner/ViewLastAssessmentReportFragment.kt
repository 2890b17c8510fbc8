/*
 * Builds a learner's assessment report in a hidden layout and exports it as a PDF. On view
 * creation, databind fills the report's header, detail and comment sections from the fragment
 * arguments and DataManager lookups, and sets a RecyclerView adapter with one row per group of
 * responses. A posted task then runs generatePDF, which snapshots each section and each row as a
 * bitmap and stacks them as scaled images in an A4 iText document under the app's external
 * Downloads/SubDir folder. It then copies the file to shared Downloads, opens the private copy in
 * a viewer and pops the fragment.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.itextpdf.text.Image
import com.itextpdf.text.PageSize

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.holders.LearnerAssessmentPdfResultViewHolder

class ViewLastAssessmentReportFragment : Fragment() {

    private var bitmap: Bitmap? = null
    /**
     * Replaced by databind and again by generatePDF with the search result whose id equals the
     * "learner_id" argument; the default instance is only a placeholder until then.
     */
    var learner =Learner()
    /**
     * The view references below stay null until onViewCreated; generatePDF asserts the three
     * sections and rv are non-null.
     */
    private var llPdf: LinearLayout? = null
    private var llPdfStartPage: LinearLayout? = null
    private var comment:LinearLayout? = null
    private var rv: RecyclerView? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_assessment_dummy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        llPdf = view.findViewById(R.id.learner_details)
        llPdfStartPage = view.findViewById(R.id.pdfStartPage)
        comment = view.findViewById(R.id.comment)
        rv = view.findViewById(za.org.zalvatro.giraffe.R.id.rvResultPdfList)
        var loader = activity?.showloader()
        // INVISIBLE rather than GONE keeps the report views measured and laid out, so their
        // drawing caches can still produce the bitmaps generatePDF captures.
        view.findViewById<NestedScrollView>(R.id.mainpdf).visibility = View.INVISIBLE
        // The comment argument is written into the comment section so it appears in the last image
        // of the PDF.
        view.findViewById<EditText>(R.id.tv_comment).setText(arguments?.getString("comment"))
        // databind must run before generatePDF, because it sets the texts and the adapter whose
        // rows are rendered into the document.
        databind()

        // Deferring the export gives the layout pass a chance to run first, so views have non-zero
        // sizes when captured; afterwards the loader is dismissed and the fragment is popped
        // whether or not a PDF was written.
        Handler().postDelayed({
            generatePDF(rv!!)
            loader?.dismiss()
            activity?.onBackPressed()
        }, 1)
    }

    fun generatePDF(view: RecyclerView) {

        // Throws NullPointerException if the search results are null or hold no learner with the
        // "learner_id" argument.
        learner =
            DataManager.Factory.learnerSearchResults?.find { it.id == arguments?.getString("learner_id") }!!

        // A missing "learner_assessment_responses" argument makes this cast throw, so the argument
        // is a precondition of both generatePDF and databind.
        val assessmentResponses = arguments?.getParcelableArray("learner_assessment_responses")?.toMutableList() as List<AssessmentResponse>

        // dateTime becomes the created_at of the last response with a non-empty created_at; for
        // responses dated "t1", null, "t2" it is "t2", and with no dated response it stays empty,
        // giving a name like "Ann_Lee__assessment.pdf".
        var dateTime: String = ""
         if(assessmentResponses.size!=0){
            var assessmentList=  assessmentResponses.filter { it.created_at.isNullOrEmpty() ==false}
            if(assessmentList.size!=0){
                dateTime= assessmentList.last().created_at ?:""
            }
        }

        // openGeneratedPDF rebuilds the file path from this name, so both must use the same
        // directory and name.
        val name = "${learner.first_name}_${learner.last_name}_${dateTime}_assessment.pdf"
            // getDrawingCache returns null for a view with zero width or height, and the !! below
            // then throws before any file is created.
            llPdfStartPage?.setDrawingCacheEnabled(true)
            llPdfStartPage?.buildDrawingCache()
            val bitmapAssessment: Bitmap = llPdfStartPage?.getDrawingCache()!!

            val streamAssessment = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 100 has no effect; the bytes are only a
            // carrier for iText's Image.
            bitmapAssessment.compress(Bitmap.CompressFormat.PNG, 100 , streamAssessment)
            val imageDetails: Image = Image.getInstance(streamAssessment.toByteArray())

            llPdf?.setDrawingCacheEnabled(true)
            llPdf?.buildDrawingCache()
            val bitmap: Bitmap = llPdf?.getDrawingCache()!!
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100 , stream)
            val image: Image = Image.getInstance(stream.toByteArray())

            comment?.setDrawingCacheEnabled(true)
            comment?.buildDrawingCache()
            val bitmapComment: Bitmap = comment?.getDrawingCache()!!
            val streamComment = ByteArrayOutputStream()
            bitmapComment.compress(Bitmap.CompressFormat.PNG, 100 , streamComment)
            val imageComment: Image = Image.getInstance(streamComment.toByteArray())

            // With no adapter nothing is written and no file opens, but onViewCreated still
            // dismisses the loader and goes back.
            val adapter = view.adapter
            if (adapter != null) {
                val size = adapter.itemCount
                var iHeight = 0
                // maxMemory is in KB. LruCache's default sizeOf counts each entry as 1, so
                // cacheSize limits the number of row bitmaps; a 256 MB heap gives 262144 / 8 =
                // 32768 entries.
                val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()

                val cacheSize = maxMemory / 8

                val bitmapCache: LruCache<String, Bitmap> = LruCache(cacheSize)
                // Each row gets a fresh holder bound to its item, measured at the list's exact
                // width with unspecified height so it takes its natural height, then laid out at
                // the origin so its drawing cache can be built.
                for (i in 0 until size) {
                    val holder = adapter.createViewHolder(view, adapter.getItemViewType(i))
                    adapter.onBindViewHolder(holder, i)
                    holder.itemView.measure(
                        View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    )
                    holder.itemView.layout(
                        0,
                        0,
                        holder.itemView.measuredWidth,
                        holder.itemView.measuredHeight
                    )
                    holder.itemView.isDrawingCacheEnabled = true
                    holder.itemView.buildDrawingCache()
                    val drawingCache = holder.itemView.drawingCache
                    // A row whose cache is null is not stored; its later lookup fails the !! and
                    // is caught and logged, so that row is left out of the PDF.
                    if (drawingCache != null) {
                        bitmapCache.put(i.toString(), drawingCache)
                    }

                    // Running sum of row heights: rows of 300, 450 and 200 px give iHeight 950.
                    iHeight += holder.itemView.measuredHeight
                }

                // maxOf keeps the height at least 1, since createBitmap rejects a zero height when
                // the adapter has no rows.
                val bigBitmap =
                    Bitmap.createBitmap(view.measuredWidth, maxOf(iHeight, 1), Bitmap.Config.ARGB_8888)
                val bigCanvas = Canvas(bigBitmap)
                bigCanvas.drawColor(Color.WHITE)


                val document = com.itextpdf.text.Document(PageSize.A4)



                // The PDF goes to SubDir inside the app's external Downloads directory; mkdir
                // returns false when the folder already exists, and that result is not checked.
                val dir = context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                val downloadSubDirectory = File(dir, "SubDir")
                downloadSubDirectory.mkdir()

                val file = File(downloadSubDirectory, name)

                try {
                    // PdfWriter ties the document to the file stream; on failure the method
                    // returns before anything is added, so no copy or viewer follows.
                    com.itextpdf.text.pdf.PdfWriter.getInstance(document, FileOutputStream(file))
                } catch (e: com.itextpdf.text.DocumentException) {
                    e.printStackTrace()
                    return
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    return
                }

                // Scale percent that fits the details image to the printable width: A4 is 595 pt
                // wide with 36 pt margins each side, so 523 / 1046 px × 100 gives 50%. All three
                // section images use this one factor, derived from the details image's width.
                val scaler = (document!!.pageSize.width - document.leftMargin() - document.rightMargin() - 0) / image.width * 100
                imageDetails.scalePercent(scaler)
                imageDetails.alignment = 5
                image.scalePercent(scaler)
                image.alignment = 5
                imageComment.scalePercent(scaler)
                imageComment.alignment = 5


                // iText accepts content only while the document is open, so it is opened once
                // before the first add.
                if (!document.isOpen) {
                    document.open()
                }
                // Page order is header image, learner details, each row in adapter order, then the
                // comment section.
                document.add(imageDetails)
                document.add(image)

                for (i in 0 until size) {
                    try {
                        val bmp: Bitmap = bitmapCache[i.toString()]!!

                        val stream = ByteArrayOutputStream()
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
                        val myImg: Image = Image.getInstance(stream.toByteArray())

                        // Each row is scaled from its own width, so rows of any width fill the
                        // printable width.
                        val scaler =
                            (document!!.pageSize.width - document.leftMargin() - document.rightMargin() - 0) / myImg.width * 100

                        myImg.scalePercent(scaler)
                        myImg.alignment = 5
                        if (!document.isOpen) {
                            document.open()
                        }

                        document.add(myImg)
                    } catch (e: Exception) {
                        Log.e("TAG-ORDER PRINT ERROR", e.message)
                    }
                }

                // close finishes and flushes the PDF; the copy and viewer below read the file only
                // after this.
                document.add(imageComment)
                if (document.isOpen) {
                    document.close()
                }


                // Both steps work from the private file: the URI returned by the copy is not used
                // to open the viewer.
                copyFileToDownloads(context!!, file)
               openGeneratedPDF(name)
            }

        }

    /**
     * This function return the file mime-type from it's Uri
     */
    fun getMimeType(uri: Uri): String? {
        var mimeType: String? = null
        mimeType = if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            val cr = context!!.contentResolver
            cr.getType(uri)
        } else {
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(
                uri.toString()
            )
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileExtension.toLowerCase()
            )
        }
        return mimeType
    }
    /**
     * Copies the given file into the Download directory.
     * Usage:
     * 1. copyFileToDownloads(context,downloadedFile)
     * where context is the context of your activity
     * downloadedFile is the file, that needs to be copied
    Returns the URI of the copy, or null if none could be created. You can use this URI to open the file
     */
    @Throws(IOException::class)
    fun copyFileToDownloads(context: Context, downloadedFile: File): Uri? {
        val resolver = context.contentResolver
        var uri: Uri? = null

        // From Android Q the copy is a new row in MediaStore Downloads carrying the file's name,
        // type and size; insert returns null on failure, and then nothing is copied and null is
        // returned.
        uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, downloadedFile.name)
                put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(Uri.fromFile(downloadedFile)))
                put(MediaStore.MediaColumns.SIZE, downloadedFile.length())
            }
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
        } else {
            // Below Q the target is a file of the same name directly in the app's external
            // Downloads directory, outside SubDir, exposed through a FileProvider whose authority
            // is the package name plus ".provider"; getUriForFile throws if the provider's paths
            // don't cover it.
            val authority = "${context.packageName}.provider"
            val destinyFile = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), downloadedFile.name)
            FileProvider.getUriForFile(context, authority, destinyFile)
        }
        // Copies in 1 KB chunks; use closes the output stream and the finally block closes the
        // input. If openOutputStream returns null, the source is still read but nothing is
        // written.
        uri?.let { uri ->
            resolver.openOutputStream(uri).use { outputStream ->
                val buffer = ByteArray(1024)
                var read: Int
                val bufferedInputStream = BufferedInputStream(FileInputStream(downloadedFile.absoluteFile))
                try {
                    // also stores each chunk size in read before it is compared with -1, the
                    // end-of-stream marker.
                    while (bufferedInputStream.read(buffer, 0, buffer.size).also { read = it } != -1) {
                        outputStream?.write(buffer, 0, read)
                    }
                    outputStream?.flush()
                } finally {
                    bufferedInputStream.close()
                }
            }
        }
        return uri
    }

    private fun openGeneratedPDF(pdfName: String){
        // Rebuilds the exact path generatePDF wrote to, so pdfName must be the name used there.
        val dir = context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val downloadSubDirectory = File(dir, "SubDir")
       val file = File(downloadSubDirectory, pdfName)
        val intent = Intent()

        // The read-permission flag lets the viewer app read this provider URI; no MIME type is
        // set, so the intent's type comes from the provider.
        val uri  = FileProvider.getUriForFile(context!!, context!!.applicationContext.packageName.toString() + ".provider", file)

            intent.action = Intent.ACTION_VIEW
            intent.data = uri
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context!!.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // With no app able to handle the intent, the user gets a toast instead of a crash.
            Toast.makeText(context,  "No Application available to view pdf", Toast.LENGTH_LONG).show()
        }
    }



    /**
     * Writes one JPEG named "Test.jpg" to shared Downloads; IS_PENDING keeps the entry hidden from
     * other apps until the bytes are written and the flag is set back to false.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun saveBitmapToDownloads(bitmap: Bitmap) {
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "Test.jpg")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.Downloads.IS_PENDING, true)
        }
        val contentUri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val resolver: ContentResolver = context!!.getContentResolver()
        // The !! throws if MediaStore cannot create the row.
        val uri: Uri = resolver.insert(contentUri, contentValues)!!
        try {
            val stream: OutputStream = context!!.getContentResolver().openOutputStream(uri)!!
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100 , stream)
            stream.close()
            contentValues.put(MediaStore.Downloads.IS_PENDING, false)
            context!!.getContentResolver().update(uri, contentValues, null, null)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    private fun databind() {


        // Maps the localized answer strings to marks: yes 2, developing 1, no 0; any other or null
        // response gets 0 in the loop below.
        val mapValueToMarks = mapOf(
            getString(R.string.yes) to 2,
            getString(R.string.developing) to 1,
            getString(R.string.no) to 0
        )

        val assessmentResponses = arguments?.getParcelableArray("learner_assessment_responses")?.toMutableList() as List<AssessmentResponse>

       learner = DataManager.Factory.learnerSearchResults?.find { it.id == arguments?.getString("learner_id") }!!
       // ageGroup and classInfo are null when no entry matches, and the TextViews fed from them
       // then show empty text.
       val ageGroup = DataManager.Factory.ageGroupInfoList.find { it.id == learner?.age_group_id }
       val classInfo = DataManager.Factory.classInfoList.find { it.id == learner?.class_id }

        for (assessmentresponse in assessmentResponses) {
            val assessmentValue = mapValueToMarks[assessmentresponse.response]
            assessmentresponse.marks = assessmentValue ?:0
        }

        // Default heading, replaced below when there are no responses or none has a date.
        view?.findViewById<TextView>(R.id.tv_completed_text)?.text= "Assessment Completed on"

        var dateTime: String = ""
        if(assessmentResponses.size!=0){
            var assessmentList=  assessmentResponses.filter { it.created_at.isNullOrEmpty() ==false}
            if(assessmentList.size!=0){
                dateTime= assessmentList.last().created_at ?:""
            }
        }

        if(assessmentResponses.size==0 || dateTime.isEmpty())
        {  view?.findViewById<TextView>(R.id.tv_completed_text)?.text= "Assessment Not Started"
        }

        // formatAppDate receives an empty string when no response has a date.
        view?.findViewById<TextView>(R.id.tv_date)?.text = Utils.formatAppDate(dateTime)
        view?.findViewById<TextView>(R.id.tv_age_group)?.text = ageGroup?.label
        view?.findViewById<TextView>(R.id.tv_class)?.text = classInfo?.name
        view?.findViewById<TextView>(R.id.assessment_date)?.text = Utils.formatAppDate(dateTime)
        view?.findViewById<TextView>(R.id.school_name)?.text =  DataManager.Factory.schoolInstance.name
        view?.findViewById<TextView>(R.id.name)?.text ="${learner?.first_name} ${learner?.last_name}"
        view?.findViewById<TextView>(R.id.agegroupText)?.text =ageGroup?.label
        view?.findViewById<TextView>(R.id.schoolfield)?.text = DataManager.Factory.schoolInstance.name
        view?.findViewById<TextView>(R.id.date)?.text = Utils.formatAppDate(dateTime)
        view?.findViewById<TextView>(R.id.tv_learner_name)?.text = "${learner?.first_name} ${learner?.last_name}"

        // Group consecutive responses that share a development area
        val mapAssessmentResponse = mutableListOf<MutableList<AssessmentResponse>>()
        // assessment is reused and cleared after each group, which is why each group is stored as
        // a copy. For area ids 1, 1, 2, 1 the groups are [r0, r1], [r2], [r3]: a repeated area
        // that is not adjacent starts a new group, and an empty list yields no groups.
        val assessment = mutableListOf<AssessmentResponse>()
        for (x in 0 until assessmentResponses.size) {
            if (x < assessmentResponses.size - 1) {
                if (assessmentResponses[x].development_area_id == assessmentResponses[x + 1].development_area_id) {
                    assessment.add(assessmentResponses[x])
                } else {
                    assessment.add(assessmentResponses[x])
                    mapAssessmentResponse.add(assessment.toMutableList())
                    assessment.clear()
                }
            } else {
                assessment.add(assessmentResponses[x])
                mapAssessmentResponse.add(assessment.toMutableList())
                assessment.clear()
            }
        }

        val rvResult = view?.findViewById<RecyclerView>(R.id.rvResultPdfList)
        // Each adapter item is one group, and every row uses the same layout and holder;
        // generatePDF renders this adapter's rows into the PDF one by one.
        rvResult?.adapter = object : RecyclerViewAdapter<List<AssessmentResponse>>(mapAssessmentResponse) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return LearnerAssessmentPdfResultViewHolder(view)
            }

            override fun getLayoutId(position: Int, obj: List<AssessmentResponse>): Int {
                return R.layout.assest_dummy_row_pdf
            }

            override fun onItemClick(position: Int, view: View, obj: List<AssessmentResponse>) {
                TODO("Not yet implemented")
            }

        }

    }
}
