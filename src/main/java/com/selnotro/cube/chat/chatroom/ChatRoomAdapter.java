/*
 * List adapter for a chat history. Each row shows either the friend's layout on the left or the
 * user's layout on the right, with text, voice or image content. Text turns expression codes into
 * image spans, voice plays through a shared Player, and images come from a local path or from a
 * background download keyed by picId. Decoded bitmaps are cached by path, and a finished download
 * triggers notifyDataSetChanged so the row is rebound and now finds the file.
 */
package com.selnotro.cube.chat.chatroom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldara.amp.android.R;
import com.selnotro.cube.activity.Player;
import com.selnotro.cube.view.URL;
import com.selnotro.push.model.UserModel;
import com.selnotro.util.ExpressionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 聊天记录：好友的消息在左，自己的在右。文字中的"[/:…]"显示为表情，语音点击播放，
 * 图片取本地文件或按picId从服务器下载，点击打开图片详情。
 */
public class ChatRoomAdapter extends BaseAdapter {

	/**
	 * Matches "[/:" followed by one or more characters other than "]" and then "]". In
	 * "hi[/:abc]ok" it matches "[/:abc]".
	 */
	private static final Pattern EXPRESSION = Pattern.compile("\\[/:[^\\]]+\\]");

	private Context context;

	private List<Conversation> conversations;

	private UserModel userModel;

	private Player player = new Player();

	/**
	 * Decoded thumbnails keyed by file path. Entries are never removed while this adapter lives.
	 */
	private Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	// 已开始下载的picId
	private Set<String> downloads = new HashSet<String>();

	public ChatRoomAdapter(Context context, List<Conversation> conversations, UserModel userModel) {
		this.context = context;
		this.conversations = conversations;
		this.userModel = userModel;
	}

	@Override
	public int getCount() {
		return conversations.size();
	}

	@Override
	public Object getItem(int position) {
		return conversations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view still carries the previous row's state, which is why every visibility,
		// text and listener below is set on every call.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_chat, null, false);
		}
		final Conversation conversation = conversations.get(position);
		// A message counts as the friend's when its chater equals its fromWho.
		boolean friend = conversation.getChater().equals(conversation.getFromWho());
		convertView.findViewById(R.id.chatroom_friend_layout).setVisibility(friend ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.chatroom_my_layout).setVisibility(friend ? View.GONE : View.VISIBLE);
		TextView timeTv = (TextView) convertView.findViewById(friend ? R.id.chatroom_friend_time : R.id.chatroom_my_time);
		TextView contentTv = (TextView) convertView.findViewById(friend ? R.id.chatroom_friend_content : R.id.chatroom_my_content);
		ImageView voiceIv = (ImageView) convertView.findViewById(friend ? R.id.chatroom_friend_voice : R.id.chatroom_my_voice);
		ImageView picIv = (ImageView) convertView.findViewById(friend ? R.id.left_image : R.id.right_image);
		if (friend && null != userModel) {
			// Only the friend side shows an avatar.
			userModel.setIcon((ImageView) convertView.findViewById(R.id.chatroom_friend_icon));
		}
		timeTv.setText(conversation.getLocalTime());

		String type = conversation.getType();
		boolean voice = "voice".equals(type), image = "image".equals(type);
		contentTv.setVisibility(voice || image ? View.GONE : View.VISIBLE);
		voiceIv.setVisibility(voice ? View.VISIBLE : View.GONE);
		picIv.setVisibility(image ? View.VISIBLE : View.GONE);
		if (voice) {
			voiceIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For voice messages, content holds the local file path that is played.
					player.playMusic(conversation.getContent());
				}
			});
		} else if (image) {
			showPicture(picIv, conversation);
		} else {
			contentTv.setText(expression(conversation.getContent()));
		}
		return convertView;
	}

	public void stopPlay() {
		// Release happens asynchronously on the main thread when the shared handler processes
		// message 1.
		Player.handler.sendEmptyMessage(1);
	}

	private CharSequence expression(String text) {
		if (text == null) {
			return "";
		}
		SpannableString ss = new SpannableString(text);
		ExpressionUtil util = ExpressionUtil.getInstance();
		Matcher matcher = EXPRESSION.matcher(text);
		while (matcher.find()) {
			// For each match, all EXPRESSION_LENGTH elements are scanned linearly. A code with no
			// matching element stays plain text.
			for (int i = 0; i < ExpressionUtil.EXPRESSION_LENGTH; i++) {
				ExpressionUtil.ExpressionElement ee = util.getExpressionElement(i);
				if (ee.getCode().equals(matcher.group())) {
					ss.setSpan(new ImageSpan(context, ee.getId()), matcher.start(), matcher.end(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				}
			}
		}
		return ss;
	}

	/**
	 * 自己发的图片内容是本地路径，收到的图片只有picId，下载到CubeImageCache/picId后显示
	 */
	private void showPicture(ImageView picIv, Conversation conversation) {
		File file = null;
		// A local file named by content, as for a picture the user sent, takes priority over
		// picId.
		if (conversation.getContent() != null && new File(conversation.getContent()).exists()) {
			file = new File(conversation.getContent());
		} else if (conversation.getPicId() != null) {
			file = new File(Environment.getExternalStorageDirectory() + "/CubeImageCache/"
					+ conversation.getPicId());
			if (!file.exists()) {
				download(conversation.getPicId(), file);
				// While the download runs, file is null, so the row shows no picture and has no
				// click action. After a successful download notifyDataSetChanged rebinds the row,
				// and the file is then found.
				file = null;
			}
		}
		// Passing null clears any picture left over from a recycled row.
		picIv.setImageBitmap(file == null ? null : decode(file.getPath()));
		final File picture = file;
		// Setting a null listener also removes a listener left from a recycled row.
		picIv.setOnClickListener(picture == null ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PicutureDetailActivity.class);
				// Opened with request code 3, so the hosting activity must be an Activity that
				// handles that result.
				intent.putExtra("image", Uri.fromFile(picture));
				((Activity) context).startActivityForResult(intent, 3);
			}
		});
	}

	private Bitmap decode(String path) {
		Bitmap bitmap = bitmaps.get(path);
		if (bitmap == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// The first decode reads only the bounds. Width 1000 gives 1000/200 = 5, and any width
			// under 400 gives 1. A failed bounds read leaves outWidth at -1, which still gives 1.
			options.inSampleSize = Math.max(1, options.outWidth / 200);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, options);
			// Failed decodes are not cached, so they are retried on the next getView.
			if (bitmap != null) {
				bitmaps.put(path, bitmap);
			}
		}
		return bitmap;
	}

	private void download(final String picId, final File file) {
		// add returns false when the id is already present, so a second request for the same id
		// starts no task.
		if (!downloads.add(picId)) {
			return;
		}
		new AsyncTask<String, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				// Writing to a .tmp file and renaming it means a partial download never appears
				// under the final name, which showPicture's exists check would treat as complete.
				File tmp = new File(file.getPath() + ".tmp");
				try {
					file.getParentFile().mkdirs();
					InputStream in = new java.net.URL(URL.DOWNLOAD + picId).openStream();
					FileOutputStream out = new FileOutputStream(tmp);
					ChatRoomActivity.copyStream(in, out);
					out.close();
					in.close();
					return tmp.renameTo(file);
				} catch (Exception e) {
					e.printStackTrace();
					// Any partial temporary file is removed on failure.
					tmp.delete();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				if (ok) {
					// Runs on the main thread, so it can safely make the list rebind its rows.
					notifyDataSetChanged();
				}
			}
		}.execute();
	}
}
