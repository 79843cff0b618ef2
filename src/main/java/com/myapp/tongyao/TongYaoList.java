/*
 * Shows a filterable grid of songs, lets the user play a downloaded video or queue a download, and
 * reports download progress in a custom title bar. Song rows are fetched over HTTP page by page,
 * parsed, and written into a content provider; the grid reads them back through one shared cursor
 * that updateGridView re-queries for the current filterType. The activity binds to
 * DownloadService, registers itself as a DownloadListener, and sends each listener callback
 * through the handler so views are updated on the main thread. A back press must be repeated
 * within two seconds to exit.
 */
package com.myapp.tongyao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.myapp.tongyao.dm.DownloadListener;
import com.myapp.tongyao.dm.DownloadService;
import com.myapp.tongyao.imagecache.ImageLoader;
import com.myapp.tongyao.provider.TongYaoData;
import com.syrafen.yueyu.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class TongYaoList extends Activity implements AdapterView.OnItemClickListener,DownloadListener,ViewSwitcher.ViewFactory {

	/**
	 * Set by the service connection and cleared on disconnect or destroy; every use checks it for
	 * null, because the bind finishes asynchronously after onCreate.
	 */
	private DownloadService.DownloadServiceBinder binder;
	/**
	 * Shared by the activity and ImageAdapter. It is replaced on each updateGridView and set to
	 * null in onDestroy, which onPostExecute checks.
	 */
	private Cursor cursor;
	private ServiceConnection serviceConn = new DownloadServiceConnection();
	private LinearLayout loadMoreLayout;
	private ImageLoader imageLoader;
	private TongYaoUpdater updater;
	private ProgressBar leadProgressBar;
	private View dmLayout;
	private ImageView dmButton;
	private TextSwitcher downloadCount;//添加下载图标
	private TextView titleText;
	/**
	 * Index into tongyaoListFilterArray that is also used as the tongyaotype value in every query,
	 * so each label's position must match its type number.
	 */
	private int filterType = 0;
	private View loadingIndicate;
	
	private static final int DOWNLOAD_START = 5;
	private static final int DOWNLOAD_FAILED = 6;
	private static final int DOWNLOAD_COMPLETE = 7;
	
	/**
	 * Base query URL that getDataFromWeb appends "&page=" to; while it is null, loadTongYao
	 * fetches nothing.
	 */
	private String prefixURL = null; 
	
	/**
	 * The Handler is created as a field on the main thread, so handleMessage runs there. Message
	 * codes 5 to 7 come from the DownloadListener callbacks and code 3 from a failed download
	 * request; the "error" and "msg" strings are read from the message Bundle.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				updateGridView();
				updateDownloadCount();
				break;
			case 1:
				updateGridView();
				updateDownloadCount();
				break;
			case 4:
				updateDownloadCount();
				break;
			case DOWNLOAD_START:
				startAnimation();
				updateDownloadCount();
				break;
			case DOWNLOAD_FAILED:{
				stopAnimation();
				updateDownloadCount();
				String error = msg.getData().getString("error");
				Toast.makeText(TongYaoList.this, error, Toast.LENGTH_SHORT).show();
			}
			break;
			case DOWNLOAD_COMPLETE:{
				stopAnimation();
				updateDownloadCount();
				updateGridView();
				String msgStr = msg.getData().getString("msg");
				Toast.makeText(TongYaoList.this, msgStr, Toast.LENGTH_SHORT).show();
			}
			break;
			case 3:
				updateGridView();
				Toast.makeText(TongYaoList.this, msg.getData().getString("error"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to be called before setContentView. When the custom title is
        // refused, the title views are never looked up and stay null, which is why other methods
        // check them for null.
        boolean result = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main);

        if(result){
	        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, 
	    	        R.layout.title_bar);
	        titleText = (TextView) findViewById(android.R.id.title);
	        // The title is the filter label followed by the activity title. For example, filter 0
	        // gives element 0 of the array plus getTitle().
	        titleText.setText(getResources().getStringArray(R.array.tongyaoListFilterArray)[filterType] 
	                          + getTitle());
	        titleText.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					showFilterDialog();
				}
	        });
        
	        leadProgressBar = (ProgressBar)findViewById(R.id.leadProgressBar);
	        
	       //下面是加入下载动画效果 与下载图标
	        downloadCount = (TextSwitcher)this.findViewById(R.id.downloadCount);//下载图标 下载数目
	        downloadCount.setFactory(this);
	        Animation in = AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
	        Animation out = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
	        downloadCount.setInAnimation(in);
	        downloadCount.setOutAnimation(out);
	        
	        dmButton = (ImageView)findViewById(R.id.dmButton);
	        dmButton.setImageResource(R.drawable.stat_sys_download_done_static);
	        
	        dmLayout = findViewById(R.id.dmLayout);//获取下载图标父窗口
	        dmLayout.setOnClickListener(new View.OnClickListener(){
	        	public void onClick(View v){
	        		Intent i = new Intent(TongYaoList.this,DownloadList.class);
	        		startActivity(i);
	        	}
	        });
        
	        ImageButton moreAppButton = (ImageButton)findViewById(R.id.moreAppButton);
	        moreAppButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TongYaoList.this, MoreAppView.class);
					startActivity(intent);
				}
	        });
        }
        // A null prefix only shows a toast here; the grid still opens with whatever rows the
        // provider already holds.
        prefixURL = Utils.getURLPrefix(this);
        if(prefixURL == null){
        	Toast.makeText(this, R.string.init_fail, Toast.LENGTH_SHORT).show();
        }
        
        loadingIndicate = findViewById(R.id.loadingIndicater);
        loadMoreLayout = (LinearLayout)findViewById(R.id.loadMoreLayout);
        imageLoader = new ImageLoader(this);
        updater = new TongYaoUpdater();
        
        gridView = (GridView)this.findViewById( R.id.GridView01 );  
        gridView.setOnItemClickListener(this);
        
        // The first query runs before any fetch, so rows stored earlier appear at once and
        // onPreExecute shows the loading indicator only when this cursor is empty.
        cursor = getContentResolver().query(Utils.getContentUrl(this), TongYaoData.PROJECT_ALL_COLUMN, 
        		"tongyaotype="+filterType, null, null);
        adapter = new ImageAdapter(this);
        gridView.setAdapter(adapter);
                       
		//bind service
        this.bindService(new Intent(this, DownloadService.class), 
        		this.serviceConn, Activity.BIND_AUTO_CREATE);
	
		// The fetch runs only on a fresh start, not when the activity is recreated from saved
		// state; the stored rows cover that case.
		if (savedInstanceState == null) {
			onRefresh();
		}
		MobclickAgent.onError(this);
    	MobclickAgent.update(this); 
    	UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

    @Override
    protected void onDestroy() {
    	// The cursor is closed and set to null before super.onDestroy, so a fetch that finishes
    	// later sees null and skips updateGridView.
    	if(this.cursor != null){
    		this.cursor.close();
    		this.cursor = null;
    	}
    	if(this.binder != null){
    		// The listener is removed before unbinding so the service does not keep calling back
    		// into a destroyed activity.
    		this.binder.removeDownloadCompleteListener(this);
    		this.binder = null;
    	}
    	if(this.serviceConn != null){
    		unbindService(this.serviceConn);
    		this.serviceConn = null;
    	}
    	// Cancels the daemon timer used by the exit confirmation so no CancelTask runs after the
    	// activity is gone.
    	tExit.cancel();
    	
        super.onDestroy();
    }
	
	private class DownloadServiceConnection implements ServiceConnection{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Counting can only start once the binder is here, so the first count is shown on
			// connection instead of in onCreate.
			binder = (DownloadService.DownloadServiceBinder)service;
			binder.addDownloadCompleteListener(TongYaoList.this);
			updateDownloadCount();//绑定上了下载服务 在这里第一次显示下载的条数
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
		}
	}
    
   
    ImageAdapter adapter;

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
		// Uses the adapter's cursor, which is the same shared cursor, so the position maps to the
		// row last queried by updateGridView.
		Cursor cursor = ((ImageAdapter)gridView.getAdapter()).getCursor();
		cursor.moveToPosition(position);
		
		String name = cursor.getString(cursor.getColumnIndex("name"));
	    String vedio = cursor.getString(cursor.getColumnIndex("vedio"));
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		// The local file path comes from the song name through Utils.getVedioName, so playback
		// depends only on a file with that name being in the yueyutongyao/vedio folder on external
		// storage.
		File f = new File(Environment.getExternalStorageDirectory() + "/yueyutongyao/vedio/"+Utils.getVedioName(name));
		if(f.exists()){
			this.onPlayVedio(f, id);
		}else{
			this.onDownloadVedio(name,vedio);
		}
	}

	private void onPlayVedio(File f, int id) {
		Intent i = new Intent(TongYaoList.this,TongYaoView.class);
		
		// The file URI and its absolute path are both passed, along with the row _id, for
		// TongYaoView to use.
		i.setDataAndType(Uri.fromFile(f), "video/*");
		i.putExtra("path",f.getAbsolutePath());
		i.putExtra("id",id);
		this.startActivity(i);
	}
	
    /**
     * Binds grid cells directly to the activity's shared cursor instead of holding its own copy,
     * so notifyDataSetChanged after a re-query is enough to refresh it.
     */
    public class ImageAdapter extends BaseAdapter {
    	
    	
    	Drawable downloadedIcon = TongYaoList.this.getResources().getDrawable(R.drawable.downloaded_icon);
    	
        public ImageAdapter(Context c) {
        	// Bounds are set once because setCompoundDrawables, unlike the intrinsic-bounds
        	// variant, draws nothing without them.
        	downloadedIcon.setBounds(0, 0, downloadedIcon.getIntrinsicWidth(), downloadedIcon.getIntrinsicHeight());
        }
        
        public Cursor getCursor(){
        	return TongYaoList.this.cursor;
        }

        public int getCount() {
            return TongYaoList.this.cursor.getCount();
        }

        /**
         * Item and id are just the position; onItemClick reads real row data from the cursor.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	View rowView = convertView;
        	ViewHolder holder = null;
        	// Cells are built with a ViewHolder only when there is no recycled view; recycled
        	// cells reuse the tag's holder.
        	if(rowView == null){
        		rowView = TongYaoList.this.getLayoutInflater().inflate(R.layout.tongyao_list_item, null);
        		holder = new ViewHolder();
        		holder.icon = (ImageView)rowView.findViewById(R.id.icon_image);
        		holder.label = (TextView)rowView.findViewById(R.id.icon_text);
        		rowView.setTag(holder);
        		
        	}
		    	
			holder = (ViewHolder)rowView.getTag();
			// getView moves the shared cursor, so anything reading it afterward must set its own
			// position, as onItemClick does.
			TongYaoList.this.cursor.moveToPosition(position);
			String name = TongYaoList.this.cursor.getString(TongYaoList.this.cursor.getColumnIndex("name"));
		    String icon = TongYaoList.this.cursor.getString(TongYaoList.this.cursor.getColumnIndex("icon"));
	        int downloadStatus = TongYaoList.this.cursor.getInt(TongYaoList.this.cursor.getColumnIndex("status"));
			TongYaoList.this.imageLoader.DisplayImage(icon, holder.icon);
			     
			holder.label.setText(name);
			// Status 5 is the value getDataFromWeb sets when the video already exists locally;
			// only those cells get the downloaded icon, and other cells have it cleared because
			// cells are recycled.
			if(downloadStatus == 5){
				holder.label.setCompoundDrawables(null, null, downloadedIcon, null);
			}else{
				holder.label.setCompoundDrawables(null, null, null, null);
			}
			
		    //当滚到到最后一个的时候，自动读取更多数据
			if(position == this.getCount()-1 && filterType == 0){//只是在全部项目的时候才自动加载更多 
		    	// This can fire again each time the last cell is drawn; TongYaoUpdater.execute
		    	// ignores the call while a fetch is running.
		    	TongYaoList.this.loadMoreTongYao();
		    }
                                       
			return rowView;
        }
    }
    
    class ViewHolder{
    	ImageView icon;
    	TextView label;
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
		// Menu item ids 0 and 1 are matched in onOptionsItemSelected.
		menu.add(0, 0, 0, R.string.action_refresh).setIcon(
				android.R.drawable.ic_menu_rotate);
		menu.add(0, 1, 1, R.string.feedback).setIcon(R.drawable.ic_menu_send);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == 0) {
			this.onRefresh();
		} else if (item.getItemId() == 1) {
			UMFeedbackService.openUmengFeedbackSDK(this);
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	private void onRefresh() {
		this.loadTongYao(0);
	}

	private void loadTongYao(int page){
		// Without the URL prefix there is nothing to fetch; onCreate has already shown init_fail.
		if(prefixURL != null){
			this.updater.execute(page);
		}
	}
	
	private void loadMoreTongYao() {
		// The current row count is sent as the page value. For example, with 30 rows shown the
		// request ends in "&page=30".
		this.loadTongYao(this.adapter.getCount());
	}
	
	private void onDownloadVedio(final String name, final String vedio) { 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.download_alert_title)
    	       .setCancelable(false)
    	       .setPositiveButton(R.string.download_alert_yes, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
               		Toast.makeText(TongYaoList.this, TongYaoList.this.getString(R.string.download_start) + " " + name, Toast.LENGTH_SHORT).show();
               		try{
    	        		if(binder != null){
    	        			// The song is recorded locally with type 3 before it is queued, so it
    	        			// shows under filter 3. If the service is not bound yet, neither step
    	        			// runs and only the start toast appears.
    	        			Utils.addTongYaoToLocalList(TongYaoList.this, name, 3);
    	        			binder.addDownload(vedio, name);
    	        			updateDownloadCount();
    	        		}
    	        		
    	        	}catch(Exception e){
    	        		e.printStackTrace();
    	        		// Any failure in recording or queuing is reported through handler code 3,
    	        		// which re-queries the grid and shows a toast.
    	        		handler.sendEmptyMessage(3);
    	        	}
    	           }
    	       })
    	       .setNegativeButton(R.string.download_alert_no, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
    	builder.create().show();
	}

    /**
     * Allows one fetch at a time: isLoading is set in onPreExecute, which AsyncTask runs
     * synchronously inside execute on the calling thread, and it is cleared in onPostExecute.
     */
    class TongYaoUpdater{
    	private boolean isLoading;
    	
    	public void execute(int page){
    		if(!isLoading){
    			// Only follow-up pages show the load-more footer; page 0 relies on the title
    			// progress bar and the loading indicator.
    			if(page > 0){
    				loadMoreLayout.setVisibility(View.VISIBLE);
    			}
    			new TongYaoUpdaterTask().execute(page);
    		}
    	}
    	
    	class TongYaoUpdaterTask extends AsyncTask<Integer, Void, Boolean>{
    		/**
    		 * Filled by getDataFromWeb and read by updateDB and onPostExecute. It stays empty when
    		 * the response is not 200 or is empty.
    		 */
    		private List<TongYaoData> tongyaos;

    		@Override
    		protected Boolean doInBackground(Integer... pages) {
    			try {
					this.getDataFromWeb(pages[0]);
					this.updateDB(pages[0]);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
    			
    			return true;
    		}
    		
    		private void getDataFromWeb(int start) throws IOException, ClientProtocolException{
    			this.tongyaos = new ArrayList<TongYaoData>();
        		HttpClient httpClient = new DefaultHttpClient();
        		HttpGet request = new HttpGet(TongYaoList.this.prefixURL+"&page="+start);
        		HttpResponse response = httpClient.execute(request); 
        		if(response != null && response.getStatusLine().getStatusCode()==200){
        			// The body is decoded as GBK and line breaks are removed. The text is then
        			// split on commas into a flat list of fields.
        			String resultStr = EntityUtils.toString(response.getEntity(), "GBK");
        			if(resultStr.length() != 0){
        				resultStr = resultStr.replaceAll("\\n", "");
        				resultStr = resultStr.replaceAll("\\r", "");
        				String [] tmpStr = resultStr.split(",");
        				// Fields are read three at a time as the constructor's first three
        				// arguments, each HTML-unescaped. A group is read only while at least
        				// three fields remain from i. For example, with 7 fields, groups start at
        				// 0 and 3; the seventh field is not used.
        				for(int i=0; i<tmpStr.length-2;){
        					TongYaoData newItem = new TongYaoData(
    								Html.fromHtml(tmpStr[i++].trim()).toString(),
    								Html.fromHtml(tmpStr[i++].trim()).toString(),
    								Html.fromHtml(tmpStr[i++].trim()).toString(),
    								0
    								);
        					
        					if(Utils.isVedioExist(newItem.getName())){
            					newItem.setStatus(5);
            				}else{
            					newItem.setStatus(3);
            				}
        					
        					this.tongyaos.add(newItem);
        					// A song whose video exists but is not yet in the local list also gets
        					// a copy with type 1, so it is stored both under type 0 and type 1.
        					if(newItem.getStatus() == 5 && 
        							!Utils.isExistLocal(TongYaoList.this, newItem.getName())){
        						TongYaoData tmpData = new TongYaoData(newItem);
        						tmpData.setType(1);
        						this.tongyaos.add(tmpData);
        					}
        				}
        			}
        		}
        		// The connection manager is shut down only when no exception was thrown before
        		// this point.
        		httpClient.getConnectionManager().shutdown();
    		}
    		
    		private void updateDB(int start){
    			ContentResolver resolver = TongYaoList.this.getContentResolver();
    			// One ContentValues per parsed row, in parse order, so any type 1 copies are
    			// inserted right after their source row.
    			ContentValues [] cvs = new ContentValues[tongyaos.size()];
    			for(int i=0; i<tongyaos.size(); i++){
    				cvs[i] = this.tongyaos.get(i).getContentValue();
    			}
    			// Page 0 is a full refresh, so the type 0 rows are deleted before inserting, unless it
    			// brought no rows. Later pages only append. Rows of other types are never touched here.
    			if(start == 0 && cvs.length > 0){
    				resolver.delete(Utils.getContentUrl(TongYaoList.this), "tongyaotype=0", null);
    			}
    			resolver.bulkInsert(Utils.getContentUrl(TongYaoList.this), cvs);
    		}
    		
    		@Override
    		protected void onPostExecute(Boolean result) {
    			isLoading = false;
    			if(result){
    				// cursor is null once the activity is destroyed, and no new one is opened then.
    				if(tongyaos.size() > 0 && cursor != null){
    					updateGridView();
    				}
    			}else{
    				// Failure only shows a toast; rows already stored and the current cursor stay
    				// as they are.
    				Toast.makeText(TongYaoList.this, R.string.network_failed, Toast.LENGTH_LONG).show();
    			}
    			if(leadProgressBar != null){
    				leadProgressBar.setVisibility(View.GONE);
    			}
    			// Both indicators and the footer are hidden whatever the result, so a failed page
    			// does not leave the UI in its loading state.
    			loadingIndicate.setVisibility(View.GONE);
    			
    			loadMoreLayout.setVisibility(View.GONE);
    		}


    		@Override
    		protected void onPreExecute() {
    			isLoading = true;
    			
    			if(leadProgressBar != null){
    				leadProgressBar.setVisibility(View.VISIBLE);
    			}
    			if(cursor != null && cursor.getCount() == 0){
        			loadingIndicate.setVisibility(View.VISIBLE);
        		}
    		}
    	}
    }

    GridView gridView;
	CancelTask  task;
	/**
	 * Static, so the double-back-press state is shared by every instance of this activity;
	 * CancelTask resets it on the timer's thread.
	 */
	private static Boolean hasTask =false ; 
	/**
	 * A daemon timer, so its thread does not keep the process alive.
	 */
	private Timer tExit = new Timer(true);
    private void updateGridView(){
    	// The old cursor is closed before the new query, and the adapter is notified only after
    	// the cursor field points to the new one.
    	if(cursor != null){
    		cursor.close();
    	}
    	cursor = getContentResolver().query(Utils.getContentUrl(this), TongYaoData.PROJECT_ALL_COLUMN, 
        		"tongyaotype="+filterType, null, null);
    	adapter.notifyDataSetChanged();
    	if(titleText != null){
	    	titleText.setText(getResources().getStringArray(R.array.tongyaoListFilterArray)[filterType] 
		          + getTitle());
    	}
    }
    
    private void updateTitleBar(){
    	switch(filterType){
	    	case 0:
	    		break;
    	}
    }

	@Override
	public void onDownloadComplete(String title) {
		// Listener callbacks only build messages; all view changes happen in handleMessage.
		String msg = title + getString(R.string.text_download_complete);
		Message message = new Message();
		message.what = DOWNLOAD_COMPLETE;
		Bundle data = new Bundle();
		data.putString("msg", msg);
		message.setData(data);
		handler.sendMessage(message);		
	}

	@Override
	public void downloadedSize(int currentSize, int totalSize) {
		
	}

	@Override
	public void onDownloadStart(String title) {
		handler.sendEmptyMessage(DOWNLOAD_START);		
	}
	

	@Override
	public void onDownloadFailed(String title, String reason) {
		String err = title + getString(R.string.text_download_failed)+ reason;
		Message message = new Message();
		message.what = DOWNLOAD_FAILED;
		Bundle data = new Bundle();
		data.putString("error", err);
		message.setData(data);
		handler.sendMessage(message);
	}
	
	/**
	 * The shown number is the pending queue length plus one if an item is downloading now. For
	 * example, 2 pending with one running gives "[3]".
	 */
	protected void updateDownloadCount(){//每次启动下载服务及 进行下载的时候显示的下载数目调用该方法 还有结束下载之后调用
		if(this.downloadCount != null && binder != null){
			this.downloadCount.setText("[" + (binder.getDownloadPeddingList().length + (binder.getCurrentDownloadItem() == null ? 0: 1)) + "]");
			// setText only changes the next child, so the color is reset on every TextSwitcher
			// child built by makeView.
			int count = this.downloadCount.getChildCount();
			for(int i=0; i<count; i++){
				View txt = this.downloadCount.getChildAt(i);
				if(txt instanceof TextView){
					((TextView)txt).setTextColor(
	        				this.getResources().getColor(android.R.color.white));
				}
			}
    	}
	}

	@Override
	public View makeView() {
		TextView t = new TextView(this);
        t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        t.setTextSize(16);
        return t;
	}
	
	protected void startAnimation(){
		// The download drawable is cast to AnimationDrawable, and the animation is started only if
		// it is not already running.
		dmButton.setImageResource(R.drawable.stat_sys_download);
		AnimationDrawable ad = (AnimationDrawable)this.dmButton.getDrawable();
		if(ad != null){
			if(!ad.isRunning()){
				ad.run();
			}
		}
	}
	
	protected void stopAnimation(){
		// The animation is stopped before the image is swapped back to the static icon.
		AnimationDrawable ad = (AnimationDrawable)this.dmButton.getDrawable();
		if(ad != null){
			if(ad.isRunning()){
				ad.stop();
			}
		}
		dmButton.setImageResource(R.drawable.stat_sys_download_done_static);
	}
	
	
	/*选择对话框*/
	public void showFilterDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.text_select_dialog_title) + getTitle());
		String [] orgList = getResources().getStringArray(R.array.tongyaoListFilterArray);
		String [] scList = new String[orgList.length];
		// Each label is the filter name with the activity title appended, matching the title bar
		// text.
		for(int i=0; i<orgList.length; i++){
			scList[i] = orgList[i] + getTitle();
		}
		builder.setItems(scList, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        // The chosen position becomes the new tongyaotype filter and the grid is
		        // re-queried. Nothing is fetched from the network for the new filter.
		        filterType = item;
		        updateTitleBar();
		        updateGridView();
		    }
		});
		builder.show();
	}
	
	
	 /**
   * 对返回键进行监听
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The first back press shows a hint and schedules a reset after 2000 ms. A second press before
    // that calls finish. Both presses are consumed, so the default back action never runs.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
       if (hasTask == false) {
         hasTask = true;
         Toast.makeText(this, R.string.text_click_again_exit, Toast.LENGTH_SHORT).show();
         task = new CancelTask();
         tExit.schedule(task, 2000);
       } else {
         finish(); // 退出
       }
       return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
/**
   * 两秒内没有再次按返回键时，重置退出标记
   */
  class CancelTask extends TimerTask {
     public void run() {
       hasTask = false;
    }
  }
}
