/*
 * Message-centre screen. Notices come from EmailPresenter, and one layout switches between a list
 * and a detail pane. Opening an unread notice marks it read through the presenter. The notice's
 * HTML is rendered with a tag handler that turns copy tags into clickable spans that copy an
 * attribute value to the clipboard. Every list rebuild, whether from onCreate's load, the
 * presenter's refreshEmailList callback or the detail buttons, goes through handler message 1,
 * which builds a fresh adapter over the presenter's current list.
 */
package com.nortavo.platform.activity.Float;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nortavo.platform.api.WMPlatform;
import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.model.NoticeItem;
import com.nortavo.platform.presenter.BasePresenter;
import com.nortavo.platform.presenter.Float.EmailPresenter;
import com.nortavo.platform.viewinterface.Float.EmailView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.XMLReader;

public class WMFloatEmailActivity extends WMFloatBaseActivity implements EmailView {

    private ListView emailList;

    private LinearLayout detailLayout;

    private TextView detailTitleView;

    private TextView detailContentView;

    private Button removeButton;

    private Button backButton;

    private EmailAdapter emailAdapter;

    /**
     * The handler is bound to the looper of the thread that builds the activity, so a what=1
     * message rebuilds the adapter there whichever thread sends it; any other what is ignored.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // A new adapter is built rather than notifying the old one. The adapter keeps the
                // presenter's list reference, so row positions match presenter indices.
                emailAdapter = new EmailAdapter(WMFloatEmailActivity.this, ((EmailPresenter) presenter).getEmails());
                emailList.setAdapter(emailAdapter);
                break;
            }
            return false;
        }
    });

    @Override
    protected final BasePresenter createPresenter() {
        return new EmailPresenter();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void setTitle(int resId) {
        super.setTitle(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Chosen before super.onCreate, because the base class inflates layoutName there. Portrait
        // swaps in its own variant.
        layoutName = "wm_activity_float_email";
        if (SdkContext.getInstance().orientation == WMPlatform.WMPlatformDirection.Portrait) {
            layoutName = "wm_activity_float_email_portrait";
        }
        super.onCreate(savedInstanceState);
        setTitle("消息中心");
        emailList = (ListView) findViewById(ResourceUtil.getId(this, "wm_email_list"));
        detailLayout = (LinearLayout) findViewById(ResourceUtil.getId(this, "wm_email_detail"));
        detailTitleView = (TextView) findViewById(ResourceUtil.getId(this, "email_detail_title"));
        detailContentView = (TextView) findViewById(ResourceUtil.getId(this, "email_detail_content"));
        // The scrolling method lets long plain content scroll. On item click it is replaced by
        // LinkMovementMethod, which also scrolls and lets the copy spans receive taps.
        detailContentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        removeButton = (Button) findViewById(ResourceUtil.getId(this, "remove_email_btn"));
        backButton = (Button) findViewById(ResourceUtil.getId(this, "back_email_list_btn"));

        ((EmailPresenter) presenter).loadEmails();

        emailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the presenter's list directly. This is valid because the
                // adapter was built over that same list.
                NoticeItem email = ((EmailPresenter) presenter).getEmails().get(position);
                ((EmailPresenter) presenter).setSelectedId(email.getId());
                ((EmailPresenter) presenter).setSelectedPosition(position);
                // 0 为未读，打开后标记为已读
                if (email.getHasRead() == 0) {
                    // Only unread (0) items are changed. The updated item is written back into the
                    // list and handed to the presenter before updateEmailStatus is asked, so
                    // already-read notices cause no status update.
                    email.setHasRead(1);
                    List<NoticeItem> emails = ((EmailPresenter) presenter).getEmails();
                    emails.set(position, email);
                    ((EmailPresenter) presenter).setEmails(emails);
                    ((EmailPresenter) presenter).updateEmailStatus();
                }
                detailTitleView.setText(email.getTitle());
                detailContentView.setMovementMethod(LinkMovementMethod.getInstance());
                // A new CopyTagHandler per notice gives each rendering fresh span offsets and
                // attribute map. Html passes unknown tags such as copy to the handler.
                detailContentView.setText(Html.fromHtml(email.getContent(), null, new CopyTagHandler()));
                // Resets the scroll so each opened notice starts at its top, not where the
                // previous one was left.
                detailContentView.scrollTo(0, 0);
                emailList.setVisibility(View.GONE);
                detailLayout.setVisibility(View.VISIBLE);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EmailPresenter) presenter).removeSelectedEmail();
                // After removal, the view returns to the list and the adapter is rebuilt from the
                // presenter's now shorter list.
                detailLayout.setVisibility(View.GONE);
                emailList.setVisibility(View.VISIBLE);
                handler.sendEmptyMessage(1);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailLayout.setVisibility(View.GONE);
                emailList.setVisibility(View.VISIBLE);
                // Rebuilding on back also refreshes the unread badge of the notice just opened.
                handler.sendEmptyMessage(1);
            }
        });
    }

    @Override
    public final void refreshEmailList() {
        handler.sendEmptyMessage(1);
    }

    /**
     * Html.TagHandler receives no attributes, so this handler reads them by reflection from the
     * parser's private current-element fields. A closing copy tag then wraps the text since the
     * opening tag in a clickable span that copies the data attribute, plus a colour span.
     */
    final class CopyTagHandler implements Html.TagHandler {

        /**
         * Set at the opening copy tag and read at the closing one. A nested copy tag would
         * overwrite the start offset.
         */
        private int copyStart = 0;

        private int copyEnd = 0;

        final HashMap<String, String> dataMap = new HashMap<String, String>();

        @Override
        public final void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // 每个copy标签只用自己的属性
            if (opening && tag.equalsIgnoreCase("copy")) {
                // Reflection below runs for every tag, opening or closing, and only adds entries.
                // Clearing here is the one point where the map resets.
                dataMap.clear();
            }
            // 通过反射读取当前标签的属性
            try {
                // Any reflection failure, such as a missing field on a different parser, is
                // swallowed. The map then keeps only what was already in it.
                Field elementField = xmlReader.getClass().getDeclaredField("theNewElement");
                elementField.setAccessible(true);
                Object element = elementField.get(xmlReader);
                Field attsField = element.getClass().getDeclaredField("theAtts");
                attsField.setAccessible(true);
                Object attrs = attsField.get(element);
                Field dataField = attrs.getClass().getDeclaredField("data");
                dataField.setAccessible(true);
                String[] data = (String[]) dataField.get(attrs);
                Field lengthField = attrs.getClass().getDeclaredField("length");
                lengthField.setAccessible(true);
                int len = (Integer) lengthField.get(attrs);
                for (int i = 0; i < len; i++) {
                    // SAX attribute storage uses five strings per attribute (uri, local name,
                    // qualified name, type, value). Slot i*5+1 is the name and i*5+4 the value.
                    // For the second attribute, i=1 reads data[6] as the name and data[9] as the
                    // value.
                    dataMap.put(data[i * 5 + 1], data[i * 5 + 4]);
                }
            } catch (Exception e) {
            }
            // dataMap is cleared at each opening copy tag, so a tag never sees an earlier tag's
            // values.
            if (tag.equalsIgnoreCase("copy")) {
                if (opening) {
                    // The current text length is where the copy tag's content will begin.
                    copyStart = output.length();
                } else {
                    copyEnd = output.length();
                    // Captured once per closing tag. A missing data attribute yields a span that
                    // does nothing on tap.
                    final String copyText = dataMap.get("data");
                    output.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            if (copyText == null) { // 没有data属性，无可复制
                                return;
                            }
                            // getSystemService resolves against the enclosing activity.
                            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setText(copyText);
                            CommonUtils.showToast("复制成功");
                        }
                    }, copyStart, copyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The colour span covers the same range as the clickable span. The colour is
                    // red when the attribute is absent, empty or unparseable.
                    String color = dataMap.get("color");
                    if (!TextUtils.isEmpty(color)) {
                        // Color.parseColor accepts #RRGGBB, #AARRGGBB or a color name; anything
                        // else falls back to red.
                        try {
                            output.setSpan(new ForegroundColorSpan(Color.parseColor(color)), copyStart, copyEnd,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (IllegalArgumentException e) {
                            output.setSpan(new ForegroundColorSpan(Color.parseColor("red")), copyStart, copyEnd,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        output.setSpan(new ForegroundColorSpan(Color.parseColor("red")), copyStart, copyEnd,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
    }

    /**
     * Adapter over a list reference owned by the presenter. The item id is simply the row
     * position.
     */
    public final class EmailAdapter extends BaseAdapter {
        private List<NoticeItem> emails;

        private Context context;

        @Override
        public final Object getItem(int position) {
            return getEmail(position);
        }

        public EmailAdapter(Context context, List<NoticeItem> data) {
            this.emails = data;
            this.context = context;
        }

        @Override
        public final int getCount() {
            return this.emails.size();
        }

        private NoticeItem getEmail(int position) {
            return emails.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every call, and convertView is ignored.
            View view = LayoutInflater.from(this.context).inflate(ResourceUtil.getLayoutId(context, "wm_email_item"), null);
            // Row height is a fraction of the list's current height, minus 2 px. Landscape fits
            // four rows and portrait six. A 600 px list gives 148 px rows in landscape and 98 px
            // rows in portrait.
            if (SdkContext.getInstance().orientation == WMPlatform.WMPlatformDirection.Landscape) {
                view.setLayoutParams(new AbsListView.LayoutParams(emailList.getWidth(), emailList.getHeight() / 4 - 2));
            } else {
                view.setLayoutParams(new AbsListView.LayoutParams(emailList.getWidth(), emailList.getHeight() / 6 - 2));
            }

            TextView titleTextView = (TextView) view.findViewById(ResourceUtil.getId(this.context, "wm_email_title"));
            TextView contentTextView = (TextView) view.findViewById(ResourceUtil.getId(this.context, "wm_email_content"));
            ImageView newImageView = (ImageView) view.findViewById(ResourceUtil.getId(this.context, "wm_email_title_new"));

            NoticeItem email = getEmail(position);

            // 1 为已读
            if (email.getHasRead() != 1) {
                // Any value other than 1 counts as unread and shows the new badge and highlighted
                // background.
                newImageView.setVisibility(View.VISIBLE);
                view.setBackgroundResource(ResourceUtil.getDrawableId(context, "wm_email_notice_item_bg"));
            } else {
                newImageView.setVisibility(View.GONE);
            }

            String title = email.getTitle();
            String content = email.getContent();
            titleTextView.setText(title);
            // The preview renders HTML without the copy handler, so copy tags contribute only
            // their plain text here.
            contentTextView.setText(Html.fromHtml(content));
            return view;
        }
    }
}
