/*
 * Lets the user edit their profile (nickname, sex, avatar and a short introduction) and uploads
 * the changes as a multipart form. onCreate sets up the status bar, inflates the layout and builds
 * the avatar image options, then init fills the views from the user data returned by
 * CommenTag.getUserData and wires the click handlers. Avatar choices go through
 * TakePhotoActivity's gallery or camera flow; takeSuccess keeps the chosen file in imagFile and
 * previews it. sendChangeData later attaches that file next to a JSON "param" part, and on success
 * saves the returned UserData and opens MainActivity.
 */
package com.dranotec.snowjun.bookstore.book_mine.mine_detail

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import com.allen.library.RxHttpUtils
import com.allen.library.interceptor.Transformer
import com.allen.library.utils.RxObserver
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.norvatix.snowjun.readviewlibrary.utils.Constant
import com.norvatix.snowjun.readviewlibrary.utils.GsonManager
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.MainActivity
import com.dranotec.snowjun.bookstore.book_base.BookService
import com.dranotec.snowjun.bookstore.book_data.UserData
import com.dranotec.snowjun.bookstore.book_views.PopItemClikListen
import com.dranotec.snowjun.bookstore.book_views.PopManager

import java.io.File

import kotlinx.android.synthetic.main.activity_mine_detail.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.devio.takephoto.app.TakePhotoActivity
import org.devio.takephoto.model.TResult
import org.json.JSONObject

import valnera.jpxs.com.R

class MineDetailActivity : TakePhotoActivity(),View.OnClickListener {

    companion object {
        fun goToMineDetailActivity(ctx: Context, url:String) {
            val intent = Intent(ctx, MineDetailActivity::class.java)
            ctx.startActivity(intent)
        }
    }

    private val TAG=MineDetailActivity::class.java.simpleName
    /**
     * Maximum introduction length in characters, used both for the counter label and for trimming
     * input.
     */
    private val introNum=60
    //性别数据集合
    private lateinit var listSex:List<String>
    //头像选择数据集合
    private lateinit var listIcon:List<String>
    //加载图片配置
    private var options:RequestOptions?=null
    //选择图片
    private var imagFile:File?=null

    /**
     *计算描述文字个数
     */
    private fun aboutEditNum() {
        // onTextChanged stores the latest text in temp, and afterTextChanged runs after it.
        // afterTextChanged updates the counter and, when temp is longer than 60, deletes from one
        // before the selection start up to the selection end, then reapplies the text and cursor.
        activity_mine_detail_introduction.addTextChangedListener(object : TextWatcher {
            private var temp: CharSequence? = null
            private var selectionStart:Int = 0
            private var selectionEnd:Int = 0

            override fun afterTextChanged(s: Editable) {
                val num=s.length
                if(num<=introNum){
                    // The label is only refreshed up to the limit: 12 characters show "12/60", and
                    // at 61 characters it keeps its last value.
                    activity_mine_detail_introduction_num.setText("" + num +"/"+introNum)
                }
                      selectionStart = activity_mine_detail_introduction.getSelectionStart()
                      selectionEnd = activity_mine_detail_introduction.getSelectionEnd()
                      if (temp!!.length > introNum) {
                          s.delete(selectionStart - 1, selectionEnd)
                          val tempSelection = selectionEnd
                          activity_mine_detail_introduction.setText(s)
                          activity_mine_detail_introduction.setSelection(tempSelection)
                       }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                  // Saved for afterTextChanged, which compares its length against introNum.
                  temp = s;
            }
        })
    }

    /**
     * 创建头像缓存文件
     */
    private fun createIconCache(): Uri {
        // Camera output goes to a jpg named by the current millisecond timestamp in a "temp"
        // folder on external storage, so each capture gets a new name. The folder is created first
        // if it is absent.
        val file=File(Environment.getExternalStorageDirectory(), "/temp/" + System.currentTimeMillis() + ".jpg")
        if (!file.parentFile.exists())
            file.parentFile.mkdirs();
         return Uri.fromFile(file);
    }

    override fun onClick(view:View) {
        when(view.id){
            R.id.activity_mine_detail_back->finish()
            R.id.activity_mine_detail_save->sendChangeData()
            // Swaps the nickname label for the edit field. sendChangeData reads the edit field and
            // falls back to the stored nickname while it is empty.
            R.id.activity_mine_detail_tag_text->{
                //修改昵称
                activity_mine_detail_tag_edit.visibility=View.VISIBLE
                activity_mine_detail_tag_text.visibility=View.GONE
            }
            R.id.activity_mine_detail_icon,R.id.activity_mine_detail_icon_more->{
                //修改头像
                PopManager.showChooseListPop(this,this,activity_mine_detail_introduction,listIcon,object :PopItemClikListen(){
                    override fun itemOnClik(position:Int) {
                        Log.e(TAG,"positon is "+position)
                            when(position){
                                0-> getTakePhoto().onPickFromGallery()
                                1->getTakePhoto().onPickFromCapture(createIconCache())
                            }
                    }
                })
            }
            R.id.activity_mine_detail_sex->{
                //修改性别
                PopManager.showChooseListPop(this,this,activity_mine_detail_introduction,listSex,object :PopItemClikListen(){
                    override fun itemOnClik(position:Int) {
                            // Only the label changes here; sendChangeData maps the label text back
                            // to the sex code when saving.
                            activity_mine_detail_sex.text=listSex[position]
                    }
                })
            }
        }
    }

    /**
     * Must run after setContentView and after options is assigned, because it touches the views
     * and dereferences options.
     */
    private fun init() {
       activity_mine_detail_back.setOnClickListener(this)
       activity_mine_detail_save.setOnClickListener(this)
       activity_mine_detail_icon_more.setOnClickListener(this)
       activity_mine_detail_icon.setOnClickListener(this)
       activity_mine_detail_tag_text.setOnClickListener(this)
       activity_mine_detail_sex.setOnClickListener(this)
       activity_mine_detail_address.setOnClickListener(this)
        aboutEditNum()
        listSex= resources.getStringArray(R.array.pop_choose_sex).toList()
        listIcon= resources.getStringArray(R.array.pop_choose_icon).toList()
        //昵称
        activity_mine_detail_name.text=CommenTag.getUserData(this).username
        //性别
        activity_mine_detail_sex.text=listSex[CommenTag.getUserData(this).sex-1]
        //头像
        Glide.with(this).load(CommenTag.getUserData(this).img).apply(options!!).into(activity_mine_detail_icon)
    }

    /**
     * Builds the upload body. Untouched fields are resent with their stored values, so the server
     * always receives a full profile.
     */
    private fun sendChangeData() {
        val builder= MultipartBody.Builder().setType(MultipartBody.FORM)
        // The image part is added only after takeSuccess has set imagFile; otherwise the body
        // carries only the param part.
        imagFile?.let {
            val requestFile=RequestBody.create(MediaType.parse("multipart/form-data"),it)
            builder.addFormDataPart("img",it.name,requestFile)
        }
        val param= JSONObject()
        //user name
        param.put("username",CommenTag.getUserData(this).username)
        ///nick name
        if(activity_mine_detail_tag_edit.text.toString().isEmpty()){
            // An empty edit field means the nickname was not edited, so the stored value is kept.
            param.put("nickname",CommenTag.getUserData(this).nickname)
        }else{
            param.put("nickname",activity_mine_detail_tag_edit.text.toString())
        }
        //sex
        when(activity_mine_detail_sex.text.toString()){
            "男"-> param.put("sex","1")
            "女"-> param.put("sex","2")
        }
        //introdution
        if(activity_mine_detail_introduction.text.toString().isEmpty()){
            param.put("introduce",CommenTag.getUserData(this).introduce)
        }else{
            param.put("introduce",activity_mine_detail_introduction.text.toString())
        }
        //渠道
        param.put("channel", Constant.DEBUG_CHANNEL)
        //userid
        param.put("uid",CommenTag.getUserData(this).id.toString())
        // All text fields travel together as one JSON string in the form field "param".
        builder.addFormDataPart("param",param.toString())
        // The parts list from the built body is passed to BookService.userDataChange, and the
        // RxObserver callbacks handle the single result.
        RxHttpUtils.getSInstance().
                createSApi(BookService::class.java).userDataChange(builder.build().parts())
                .compose(Transformer.switchSchedulers())
                .subscribe(object :RxObserver<String>(){
                    override fun onError(errorMsg: String?) {
                        // Errors arriving after the screen is finishing are dropped. Otherwise
                        // they are reported together with the sent param through
                        // CommenTag.sendUMMessage and shown as a toast.
                        if(!this@MineDetailActivity.isFinishing){
                            CommenTag.sendUMMessage(this@MineDetailActivity, "http://bookstore.example/index/index/upload", param.toString(), errorMsg)
                            Toast.makeText(this@MineDetailActivity,errorMsg.toString(),Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onSuccess(datas: String?) {
                        // The response is parsed as UserData and replaces the stored user data, so
                        // later getUserData calls return the edited profile. MainActivity is then
                        // opened with argument 2 and this screen closes.
                        val data=GsonManager.getInstance().gson.fromJson(datas, UserData::class.java)
                        CommenTag.saveUserData(this@MineDetailActivity,data!!)
                        MainActivity.goToMainActivity(this@MineDetailActivity,2)
                        finish()
                    }
                })
    }

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        setImmerStatusBar()
        setContentView(R.layout.activity_mine_detail)
        // A 100×100 circle crop applied both to the stored avatar and to a newly picked image.
        options=RequestOptions.circleCropTransform().override(100,100)
        init()
    }

    private fun setImmerStatusBar() {
        // Below Lollipop, only KitKat can request a translucent status bar. From Lollipop on, the
        // window draws a transparent status bar itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        } else {
            //取消透明状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            //由窗口绘制系统栏背景
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
        //内容延伸到状态栏下，状态栏使用深色图标
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    override fun takeCancel() {
        super.takeCancel()
    }

    override fun takeFail(result:TResult?, msg:String?) {
        // Picking failures are only logged before the base class handles them; imagFile keeps any
        // earlier pick.
        Log.e(TAG,"msg is "+msg)
        super.takeFail(result, msg)
    }

    override fun takeSuccess(result:TResult?) {
        super.takeSuccess(result)
        Log.e(TAG, result!!.images[0].originalPath)
        // Only the first image's original path is used; a later pick replaces the earlier file
        // that sendChangeData would upload.
        imagFile=File(result!!.images[0].originalPath)
        Glide.with(this).load(imagFile).apply(options!!).into(activity_mine_detail_icon)
    }
}
