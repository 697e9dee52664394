/*
 * Runs a chat input bar that switches among keyboard, voice, face and more-functions modes around
 * one shared panel holding a ViewPager of grids. Button clicks call the setMode methods, which set
 * currentMode and the visibility of the field, the buttons and the two face icons, while a Handler
 * message toggles the panel. Face pages come from QqFaceManager and function items are built in
 * onFinishInflate. Each pager is padded with a blank page at both ends, so currentPage is the
 * pager position minus one. Picked faces become spans inserted at the caret, and the delete face
 * removes whole bracketed tags.
 */
package com.obvovik.face.qq;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovik.face.emoji.EmojiEditText;
import com.obvovik.tt.Base.ChatActivity;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ChatItemInfo;
import com.obvovik.tt.R;
import com.obvovik.tt.Utils.AudioButton;
import com.obvovik.tt.ttapplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "FaceRelativeLayout";
    private ViewPager viewPager;
    /**
     * Pages for the ViewPager, rebuilt by initFaceGrids or initFunctionGrids as a blank view, one
     * grid per group, then another blank view; initDots and both pager setups read it, so it must
     * be rebuilt first.
     */
    private ArrayList<View> pageViews;
    private ArrayList<ImageView> dotViews;
    private LinearLayout dotContainer;
    private List<FaceGridAdapter> gridAdapters;
    /**
     * Face pages taken from QqFaceManager in onFinishInflate; initFaceGrids makes one seven-column
     * grid per inner list.
     */
    private List<List<ChatItemInfo>> corpusGroups;
    /**
     * Function item pages; onFinishInflate fills one page of four items, and faceItemClickListener
     * looks items up here by currentPage.
     */
    List<List<FaceItem>> itemGroups = null;
    private List<ChatBarAdapter> functionAdapters = null;
    /**
     * Index of the shown grid within its adapter or item list, the pager position minus one
     * because of the leading blank page; 0 is the first real page.
     */
    private int currentPage = 0;
    /**
     * Passed, with emoticonSource, to every ChatBarAdapter when function grids are built.
     */
    private int sourceType = 0;
    private ChatItem emoticonSource;
    private EmojiEditText inputEditText;
    private Button moreButton;
    private View voiceButton;
    private View keyboardButton;
    private AudioButton pressToSpeakButton;
    private View sendButton;
    public View.OnClickListener sendClickListener = null;
    FunctionClickListener functionClickListener = null;
    private View facePanel;
    private ImageView faceIconNormal;
    private ImageView faceIconChecked;
    /**
     * Panel height in pixels; it starts at 214 scaled by ttapplication.scaleY and BASE_DENSITY and
     * is replaced once by the measured keyboard height.
     */
    private float panelHeight;
    /**
     * Set once the panel has been sized from the keyboard, so later layout passes leave its height
     * alone.
     */
    private boolean panelSized;
    /**
     * Mode codes are set in each constructor: -1 none, 0 keyboard, 1 voice, 2 face, 3 more;
     * currentMode holds one of them.
     */
    private int MODE_NONE;
    private int MODE_KEYBOARD;
    private int MODE_VOICE;
    private int MODE_FACE;
    private int MODE_MORE;
    private int currentMode;
    /**
     * Set to 0 in each constructor; the Handler flips the panel for any message whose what equals
     * it.
     */
    private int MSG_TOGGLE_PANEL;
    private CorpusListener corpusListener;
    private Context context;
    AdapterView.OnItemClickListener faceItemClickListener;
    private Handler messageHandler;

    /**
     * Each of the three constructors repeats the same field setup, so a change to the defaults or
     * to the two inner objects has to be made in all three.
     */
    public FaceRelativeLayout(Context context) {
        super(context);
        this.panelHeight = 214.0F * ttapplication.scaleY * ttapplication.BASE_DENSITY;
        this.panelSized = false;
        this.MODE_NONE = -1;
        this.MODE_KEYBOARD = 0;
        this.MODE_VOICE = 1;
        this.MODE_FACE = 2;
        this.MODE_MORE = 3;
        this.currentMode = this.MODE_NONE;
        this.MSG_TOGGLE_PANEL = 0;
        // Function grid taps: the FaceItem is looked up in the item group of currentPage and
        // passed to functionClickListener, if one is set.
        this.faceItemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FaceItem item = (FaceItem)((List)FaceRelativeLayout.this.itemGroups.get(FaceRelativeLayout.this.currentPage)).get(position);
                if(FaceRelativeLayout.this.functionClickListener != null) {
                    FaceRelativeLayout.this.functionClickListener.onClick(item);
                }

            }
        };
        // Each message flips the panel between VISIBLE and GONE, so whether it opens or closes
        // depends on the state when the message is handled, not when it was sent.
        this.messageHandler = new Handler() {
            public void handleMessage(Message msg) {
                if(msg.what == FaceRelativeLayout.this.MSG_TOGGLE_PANEL) {
                    if(FaceRelativeLayout.this.facePanel.getVisibility() == View.VISIBLE) {
                        FaceRelativeLayout.this.facePanel.setVisibility(View.GONE);
                    } else {
                        FaceRelativeLayout.this.facePanel.setVisibility(View.VISIBLE);
                    }
                }

            }
        };
        this.context = context;
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.panelHeight = 214.0F * ttapplication.scaleY * ttapplication.BASE_DENSITY;
        this.panelSized = false;
        this.MODE_NONE = -1;
        this.MODE_KEYBOARD = 0;
        this.MODE_VOICE = 1;
        this.MODE_FACE = 2;
        this.MODE_MORE = 3;
        this.currentMode = this.MODE_NONE;
        this.MSG_TOGGLE_PANEL = 0;
        this.faceItemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FaceItem item = (FaceItem)((List)FaceRelativeLayout.this.itemGroups.get(FaceRelativeLayout.this.currentPage)).get(position);
                if(FaceRelativeLayout.this.functionClickListener != null) {
                    FaceRelativeLayout.this.functionClickListener.onClick(item);
                }

            }
        };
        this.messageHandler = new Handler() {
            public void handleMessage(Message msg) {
                if(msg.what == FaceRelativeLayout.this.MSG_TOGGLE_PANEL) {
                    if(FaceRelativeLayout.this.facePanel.getVisibility() == View.VISIBLE) {
                        FaceRelativeLayout.this.facePanel.setVisibility(View.GONE);
                    } else {
                        FaceRelativeLayout.this.facePanel.setVisibility(View.VISIBLE);
                    }
                }

            }
        };
        this.context = context;
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.panelHeight = 214.0F * ttapplication.scaleY * ttapplication.BASE_DENSITY;
        this.panelSized = false;
        this.MODE_NONE = -1;
        this.MODE_KEYBOARD = 0;
        this.MODE_VOICE = 1;
        this.MODE_FACE = 2;
        this.MODE_MORE = 3;
        this.currentMode = this.MODE_NONE;
        this.MSG_TOGGLE_PANEL = 0;
        this.faceItemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FaceItem item = (FaceItem)((List)FaceRelativeLayout.this.itemGroups.get(FaceRelativeLayout.this.currentPage)).get(position);
                if(FaceRelativeLayout.this.functionClickListener != null) {
                    FaceRelativeLayout.this.functionClickListener.onClick(item);
                }

            }
        };
        this.messageHandler = new Handler() {
            public void handleMessage(Message msg) {
                if(msg.what == FaceRelativeLayout.this.MSG_TOGGLE_PANEL) {
                    if(FaceRelativeLayout.this.facePanel.getVisibility() == View.VISIBLE) {
                        FaceRelativeLayout.this.facePanel.setVisibility(View.GONE);
                    } else {
                        FaceRelativeLayout.this.facePanel.setVisibility(View.VISIBLE);
                    }
                }

            }
        };
        this.context = context;
    }

    /**
     * Both setters write the same field, so whichever is called last replaces the other's
     * listener.
     */
    public void setmListener(FaceRelativeLayout.CorpusListener listener) {
        this.corpusListener = listener;
    }

    public void setOnCorpusSelectedListener(FaceRelativeLayout.CorpusListener listener) {
        this.corpusListener = listener;
    }

    /**
     * Click handler for the controls wired in initViews; each case delegates to a mode change or,
     * for send, hands the text field to the outside listener.
     */
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_set_mode_voice:
                this.setModeVoice(v);
                this.hideKeyboard();
                break;
            case R.id.btn_set_mode_keyboard:
                this.setModeKeyboard(v);
                break;
            case R.id.btn_more:
                this.setModeMore(v);
                break;
            case R.id.btn_send:
                // The listener gets the edit text itself and the text is cleared right after it
                // returns, so it has to read the text during this call; clearing also makes the
                // text watcher swap the send button back to the more button.
                if(this.sendClickListener != null) {
                    this.sendClickListener.onClick(this.inputEditText);
                } else {
                    Log.e("tt", "没有配置表情控件的发送按钮对外的处理事件！！");
                }

                this.inputEditText.setText("");
                break;
            case R.id.iv_emoticons_checked:
            case R.id.iv_emoticons_normal:
                this.setModeFace(v);
                break;
            // Tapping the field enters keyboard mode, closes the panel and resets the face icons,
            // the same steps the focus listener takes when focus arrives.
            case R.id.et_sendmessage:
                this.currentMode = this.MODE_KEYBOARD;
                if(this.facePanel.getVisibility() == View.VISIBLE) {
                    this.facePanel.setVisibility(View.GONE);
                }

                this.faceIconNormal.setVisibility(View.VISIBLE);
                this.faceIconChecked.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Three cases: a panel shown in face mode closes through setModeKeyboard; a panel shown in
     * another mode stays open and only its content is rebuilt; a hidden panel first makes the
     * keyboard hide, and the toggle is posted 150 ms later. v is expected to be one of the two
     * face icons.
     */
    public void setModeFace(View v) {
        boolean needOpen = true;
        boolean delayAnim = false;
        if(this.facePanel.getVisibility() == View.VISIBLE) {
            if(this.currentMode == this.MODE_FACE) {
                this.setModeKeyboard(v);
                return;
            }

            needOpen = false;
        } else {
            this.hideKeyboard();
            delayAnim = true;
        }

        this.currentMode = this.MODE_FACE;
        // Whichever face icon was clicked is hidden and the other shown, flipping the
        // normal/checked pair.
        if(v == this.faceIconNormal) {
            v.setVisibility(View.INVISIBLE);
            this.faceIconChecked.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.INVISIBLE);
            this.faceIconNormal.setVisibility(View.VISIBLE);
        }

        this.inputEditText.setVisibility(View.VISIBLE);
        this.voiceButton.setVisibility(View.VISIBLE);
        this.pressToSpeakButton.setVisibility(View.INVISIBLE);
        // Pages, then dots, then the pager: each step reads pageViews as the step before left it.
        this.initFaceGrids();
        this.initDots();
        this.initFunctionPager();
        // Only a hidden panel gets a toggle message; sending one while it is visible would close
        // it.
        if(needOpen) {
            Message msg = new Message();
            msg.what = this.MSG_TOGGLE_PANEL;
            if(delayAnim) {
                this.messageHandler.sendMessageDelayed(msg, 150L);
            } else {
                this.messageHandler.sendMessage(msg);
            }
        }

    }

    /**
     * Same three-case logic as setModeFace but with the function grids; the face icons go back to
     * normal because no face page is shown.
     */
    public void setModeMore(View v) {
        boolean needOpen = true;
        boolean delayAnim = false;
        if(this.facePanel.getVisibility() == View.VISIBLE) {
            if(this.currentMode == this.MODE_MORE) {
                this.setModeKeyboard(v);
                return;
            }

            needOpen = false;
        } else {
            this.hideKeyboard();
            delayAnim = true;
        }

        this.currentMode = this.MODE_MORE;
        this.inputEditText.setVisibility(View.VISIBLE);
        this.voiceButton.setVisibility(View.VISIBLE);
        this.pressToSpeakButton.setVisibility(View.INVISIBLE);
        this.faceIconNormal.setVisibility(View.VISIBLE);
        this.faceIconChecked.setVisibility(View.INVISIBLE);
        // Grids first, then dots, then the pager, since the dots and pager both read the pageViews
        // that initFunctionGrids just replaced.
        this.initFunctionGrids();
        this.initDots();
        this.initFacePager();
        if(needOpen) {
            Message msg = new Message();
            msg.what = this.MSG_TOGGLE_PANEL;
            if(delayAnim) {
                this.messageHandler.sendMessageDelayed(msg, 150L);
            } else {
                this.messageHandler.sendMessage(msg);
            }
        }

    }

    /**
     * v is the voice button and is hidden so the keyboard button takes its place; the more button
     * is shown even when text is present, since the send button is hidden along with the field.
     */
    public void setModeVoice(View v) {
        v.setVisibility(View.INVISIBLE);
        this.inputEditText.setVisibility(View.INVISIBLE);
        this.keyboardButton.setVisibility(View.VISIBLE);
        this.sendButton.setVisibility(View.INVISIBLE);
        this.moreButton.setVisibility(View.VISIBLE);
        this.pressToSpeakButton.setVisibility(View.VISIBLE);
        this.faceIconNormal.setVisibility(View.VISIBLE);
        this.faceIconChecked.setVisibility(View.INVISIBLE);
        this.facePanel.setVisibility(View.GONE);
        this.currentMode = this.MODE_VOICE;
    }

    /**
     * v is hidden first; when it is the more button or a face icon, later lines set its visibility
     * again, so only a clicked keyboard button stays hidden.
     */
    public void setModeKeyboard(View v) {
        this.currentMode = this.MODE_KEYBOARD;
        v.setVisibility(View.INVISIBLE);
        this.inputEditText.setVisibility(View.VISIBLE);
        this.voiceButton.setVisibility(View.VISIBLE);
        this.pressToSpeakButton.setVisibility(View.INVISIBLE);
        // Send is offered only when the field holds text, otherwise the more button.
        if(TextUtils.isEmpty(this.inputEditText.getText())) {
            this.moreButton.setVisibility(View.VISIBLE);
            this.sendButton.setVisibility(View.INVISIBLE);
        } else {
            this.moreButton.setVisibility(View.INVISIBLE);
            this.sendButton.setVisibility(View.VISIBLE);
        }

        this.facePanel.setVisibility(View.GONE);
        this.faceIconNormal.setVisibility(View.VISIBLE);
        this.faceIconChecked.setVisibility(View.INVISIBLE);
        // Shows the soft keyboard at once, without the one-second delay.
        this.showKeyboard(false);
    }

    /**
     * Runs after the child views are inflated; the fields set here must exist before
     * initLayoutListener looks up those children.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.corpusGroups = QqFaceManager.getInstance().pages;
        this.itemGroups = new ArrayList();
        List items = new ArrayList();
        // resPic and title are paired by index and must keep the same length; each item's type is
        // its index, 0 to 3.
        int[] resPic = new int[]{R.drawable.chat_tool_photo, R.drawable.chat_tool_camera, R.drawable.chat_tool_send_file, R.drawable.chat_tool_red_bag};
        String[] title = new String[]{"照片", "拍照", "文件", "红包"};

        for(int i = 0; i < title.length; ++i) {
            FaceItem item = new FaceItem();
            item.icon = resPic[i];
            item.label = title[i];
            item.type = i;
            items.add(item);
        }

        // All four items go into a single page, so the function pager has one grid between its two
        // blank pages.
        this.itemGroups.add(items);
        this.initLayoutListener();
    }

    /**
     * Finds the child views, then watches every global layout pass on the layout with id
     * FaceRelativeLayout to measure the soft keyboard.
     */
    private void initLayoutListener() {
        this.initViews();
        final RelativeLayout layout = (RelativeLayout)this.findViewById(R.id.FaceRelativeLayout);
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                layout.getWindowVisibleDisplayFrame(r);
                // heightDiff is the root view height minus the visible window frame height, which
                // grows by the height of whatever covers the window, such as the keyboard.
                int heightDiff = layout.getRootView().getHeight() - (r.bottom - r.top);
                // A large height difference means the soft keyboard is showing; size the panel to match it once
                if(heightDiff > ttapplication.scaleY * 50.0F * ttapplication.BASE_DENSITY && !FaceRelativeLayout.this.panelSized) {
                    // Example with scaleY 1 and BASE_DENSITY 2: the margin is 100 px, so a 1920 px
                    // root with a 1100 px visible frame gives a difference of 820 and a panel
                    // height of 720 px.
                    FaceRelativeLayout.this.panelHeight = heightDiff - ttapplication.scaleY * 50.0F * ttapplication.BASE_DENSITY;
                    FaceRelativeLayout.this.panelSized = true;
                    RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams)FaceRelativeLayout.this.facePanel.getLayoutParams();
                    linearParams.height = (int)FaceRelativeLayout.this.panelHeight;
                    FaceRelativeLayout.this.facePanel.setLayoutParams(linearParams);
                }

            }
        });
    }

    /**
     * Focuses the field, then asks the input method to show the keyboard, either now or after 998
     * ms on a Timer thread.
     */
    public void showKeyboard(boolean delay) {
        this.inputEditText.setFocusable(true);
        this.inputEditText.setFocusableInTouchMode(true);
        this.inputEditText.requestFocus();
        if(delay) {
            (new Timer()).schedule(new TimerTask() {
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager)FaceRelativeLayout.this.inputEditText.getContext().getSystemService("input_method");
                    inputManager.showSoftInput(FaceRelativeLayout.this.inputEditText, 0);
                }
            }, 998L);
        } else {
            InputMethodManager inputManager = (InputMethodManager)this.inputEditText.getContext().getSystemService("input_method");
            inputManager.showSoftInput(this.inputEditText, 0);
        }

    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)this.inputEditText.getContext().getSystemService("input_method");
        // Hides the keyboard only when the input method reports being active, using the field's
        // window token.
        if(inputManager.isActive()) {
            inputManager.hideSoftInputFromWindow(this.inputEditText.getApplicationWindowToken(), 0);
        }

    }

    /**
     * Returns true only when the panel was visible and has just been hidden; dismissFacePanel
     * behaves the same way.
     */
    public boolean hideFacePanel() {
        boolean visible = false;
        if(this.facePanel.getVisibility() == View.VISIBLE) {
            this.facePanel.setVisibility(View.GONE);
            visible = true;
        }

        return visible;
    }

    public boolean dismissFacePanel() {
        boolean visible = false;
        if(this.facePanel.getVisibility() == View.VISIBLE) {
            this.facePanel.setVisibility(View.GONE);
            visible = true;
        }

        return visible;
    }

    /**
     * Hides the panel and the keyboard but leaves currentMode and the icons as they were.
     */
    public void hideAllPanels() {
        this.hideFacePanel();
        this.hideKeyboard();
    }

    /**
     * Looks up and wires the child views; every later method relies on these fields having been
     * set here.
     */
    private void initViews() {
        this.viewPager = (ViewPager)this.findViewById(R.id.vp_contains);
        this.inputEditText = (EmojiEditText)this.findViewById(R.id.et_sendmessage);
        this.inputEditText.setOnClickListener(this);
        this.dotContainer = (LinearLayout)this.findViewById(R.id.iv_image);
        this.faceIconNormal = (ImageView)this.findViewById(R.id.iv_emoticons_normal);
        this.faceIconNormal.setOnClickListener(this);
        this.faceIconChecked = (ImageView)this.findViewById(R.id.iv_emoticons_checked);
        this.faceIconChecked.setOnClickListener(this);
        this.keyboardButton = this.findViewById(R.id.btn_set_mode_keyboard);
        this.voiceButton = this.findViewById(R.id.btn_set_mode_voice);
        this.keyboardButton.setOnClickListener(this);
        this.voiceButton.setOnClickListener(this);
        this.pressToSpeakButton = (AudioButton)this.findViewById(R.id.btn_press_to_speak);
        this.facePanel = this.findViewById(R.id.ll_facechoose);
        this.moreButton = (Button)this.findViewById(R.id.btn_more);
        this.moreButton.setOnClickListener(this);
        this.sendButton = this.findViewById(R.id.btn_send);
        this.sendButton.setOnClickListener(this);
        this.inputEditText.setOnClickListener(this);
        // The hosting context must be a ChatActivity; the recorded file and its duration,
        // truncated to an int, are handed to it.
        this.pressToSpeakButton.setOnFinishListener(new AudioButton.onFinishListener() {
            public void finishRecord(String filePath, float time) {
                File file = new File(filePath);
                ((ChatActivity)FaceRelativeLayout.this.context).onFileProgress(file, (int)time);
            }
        });
        this.inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 4 is EditorInfo.IME_ACTION_SEND and 0 is IME_NULL or IME_ACTION_UNSPECIFIED;
                // both perform a send-button click, and returning true consumes every action.
                if(actionId == 4 || actionId == 0) {
                    FaceRelativeLayout.this.sendButton.performClick();
                }

                return true;
            }
        });
        this.inputEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus returns to keyboard mode: the panel is closed and the face icons
                // reset.
                if(hasFocus) {
                    FaceRelativeLayout.this.currentMode = FaceRelativeLayout.this.MODE_KEYBOARD;
                    if(FaceRelativeLayout.this.facePanel.getVisibility() == View.VISIBLE) {
                        FaceRelativeLayout.this.facePanel.setVisibility(View.GONE);
                    }

                    FaceRelativeLayout.this.faceIconNormal.setVisibility(View.VISIBLE);
                    FaceRelativeLayout.this.faceIconChecked.setVisibility(View.INVISIBLE);
                }

            }
        });
        this.inputEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the send button whenever the field is non-empty and the more button
                // otherwise, so exactly one of them is visible after each edit.
                if(!TextUtils.isEmpty(s)) {
                    FaceRelativeLayout.this.moreButton.setVisibility(View.INVISIBLE);
                    FaceRelativeLayout.this.sendButton.setVisibility(View.VISIBLE);
                } else {
                    FaceRelativeLayout.this.moreButton.setVisibility(View.VISIBLE);
                    FaceRelativeLayout.this.sendButton.setVisibility(View.INVISIBLE);
                }

            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Builds blank, one grid per corpus group, blank; with three groups that is five pages,
     * positions 1 to 3 being grids. Taps go to onItemClick, which picks the adapter by
     * currentPage, so gridAdapters must stay in grid order.
     */
    public void initFaceGrids() {
        this.pageViews = new ArrayList();
        View nullView1 = new View(this.context);
        nullView1.setBackgroundColor(Color.TRANSPARENT);
        this.pageViews.add(nullView1);
        this.gridAdapters = new ArrayList();

        for(int i = 0; i < this.corpusGroups.size(); ++i) {
            GridView view = new GridView(this.context);
            FaceGridAdapter adapter = new FaceGridAdapter(this.context, this.corpusGroups.get(i));
            view.setAdapter(adapter);
            this.gridAdapters.add(adapter);
            view.setOnItemClickListener(this);
            // Seven columns per face grid; padding and spacing are raw pixels, not scaled.
            view.setNumColumns(7);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(1);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(Color.TRANSPARENT);
            view.setPadding(5, 20, 5, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            this.pageViews.add(view);
        }

        View nullView = new View(this.context);
        nullView.setBackgroundColor(Color.TRANSPARENT);
        this.pageViews.add(nullView);
    }

    /**
     * Creates one dot per page, hides the dots of the two blank pages and marks dot 1, the first
     * real page, as selected with d2.
     */
    public void initDots() {
        this.dotViews = new ArrayList();
        this.dotContainer.removeAllViews();

        for(int i = 0; i < this.pageViews.size(); ++i) {
            ImageView dotView = new ImageView(this.context);
            dotView.setBackgroundResource(R.drawable.d1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Dot size and side margins are 5 scaled by ttapplication.scaleAverage, truncated to
            // whole pixels.
            layoutParams.leftMargin = (int)(5.0F * ttapplication.scaleAverage);
            layoutParams.rightMargin = (int)(5.0F * ttapplication.scaleAverage);
            layoutParams.width = (int)(5.0F * ttapplication.scaleAverage);
            layoutParams.height = (int)(5.0F * ttapplication.scaleAverage);
            this.dotContainer.addView(dotView, layoutParams);
            if(i == 0 || i == this.pageViews.size() - 1) {
                dotView.setVisibility(View.GONE);
            }

            if(i == 1) {
                dotView.setBackgroundResource(R.drawable.d2);
            }

            this.dotViews.add(dotView);
        }

    }

    /**
     * Attaches the current pageViews and starts at position 1 so the leading blank page is
     * skipped; currentPage 0 matches that.
     */
    private void initFacePager() {
        this.viewPager.setAdapter(new FacePagerAdapter(this.pageViews));
        this.viewPager.setCurrentItem(1);
        this.currentPage = 0;
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                // Position p shows grid p - 1; reaching a blank page at either end requests the
                // nearest real page. Example with five pages: selecting 4 sets currentPage to 3,
                // requests position 3 and marks dot 3 selected.
                FaceRelativeLayout.this.currentPage = position - 1;
                FaceRelativeLayout.this.updateDots(position);
                if(position == FaceRelativeLayout.this.dotViews.size() - 1 || position == 0) {
                    if(position == 0) {
                        FaceRelativeLayout.this.viewPager.setCurrentItem(position + 1);
                        ((ImageView)FaceRelativeLayout.this.dotViews.get(1)).setBackgroundResource(R.drawable.d1);
                    } else {
                        FaceRelativeLayout.this.viewPager.setCurrentItem(position - 1);
                        ((ImageView)FaceRelativeLayout.this.dotViews.get(position - 1)).setBackgroundResource(R.drawable.d2);
                    }
                }

            }

            public void onPageScrolled(int i, float v, int i2) {
            }

            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * Same pager setup and blank-page bounce as initFacePager.
     */
    private void initFunctionPager() {
        this.viewPager.setAdapter(new FacePagerAdapter(this.pageViews));
        this.viewPager.setCurrentItem(1);
        this.currentPage = 0;
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                FaceRelativeLayout.this.currentPage = position - 1;
                FaceRelativeLayout.this.updateDots(position);
                if(position == FaceRelativeLayout.this.dotViews.size() - 1 || position == 0) {
                    if(position == 0) {
                        FaceRelativeLayout.this.viewPager.setCurrentItem(position + 1);
                        ((ImageView)FaceRelativeLayout.this.dotViews.get(1)).setBackgroundResource(R.drawable.d1);
                    } else {
                        FaceRelativeLayout.this.viewPager.setCurrentItem(position - 1);
                        ((ImageView)FaceRelativeLayout.this.dotViews.get(position - 1)).setBackgroundResource(R.drawable.d2);
                    }
                }

            }

            public void onPageScrolled(int i, float v, int i2) {
            }

            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * These values are read only when function grids are next built, so call this before
     * setModeMore opens the panel.
     */
    public void setEmoticonSource(int sourceType, ChatItem emoticonSource) {
        this.sourceType = sourceType;
        this.emoticonSource = emoticonSource;
    }

    /**
     * Builds blank, one four-column grid per item group, blank; with the single group from
     * onFinishInflate that is three pages. Taps go to faceItemClickListener rather than
     * onItemClick.
     */
    public void initFunctionGrids() {
        this.pageViews = new ArrayList();
        View nullView1 = new View(this.context);
        nullView1.setBackgroundColor(Color.TRANSPARENT);
        this.pageViews.add(nullView1);
        this.functionAdapters = new ArrayList();

        for(int i = 0; i < this.itemGroups.size(); ++i) {
            GridView view = new GridView(this.context);
            ChatBarAdapter adapter = new ChatBarAdapter(this.context, this.itemGroups.get(i), this.sourceType, this.emoticonSource);
            view.setAdapter(adapter);
            this.functionAdapters.add(adapter);
            view.setOnItemClickListener(this.faceItemClickListener);
            view.setNumColumns(4);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(1);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(Color.TRANSPARENT);
            view.setPadding(5, 20, 5, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            this.pageViews.add(view);
        }

        View nullView = new View(this.context);
        nullView1.setBackgroundColor(Color.TRANSPARENT);
        this.pageViews.add(nullView);
    }

    /**
     * Marks the dot at index with d2 and every other dot from 1 up with d1; dot 0 belongs to the
     * hidden leading page and is not touched.
     */
    public void updateDots(int index) {
        for(int i = 1; i < this.dotViews.size(); ++i) {
            if(index == i) {
                this.dotViews.get(i).setBackgroundResource(R.drawable.d2);
            } else {
                this.dotViews.get(i).setBackgroundResource(R.drawable.d1);
            }
        }

    }

    /**
     * Handles taps on face grids; the item comes from the adapter at currentPage, so currentPage
     * must equal the tapped grid's index.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ChatItemInfo corpusItemInfo = (ChatItemInfo)this.gridAdapters.get(this.currentPage).getItem(position);
        // The delete entry removes text just before the caret; nothing is removed when the caret
        // is at 0.
        if(corpusItemInfo.getId() == R.drawable.face_del_icon) {
            int caretPos = this.inputEditText.getSelectionStart();
            String text = this.inputEditText.getText().toString();
            if(caretPos > 0) {
                // A face tag ends with "]" right before the caret: remove the whole tag
                if("]".equals(text.substring(caretPos - 1, caretPos))) {
                    // Example: text "hi[ab]" with the caret at 6 ends in "]", and the nearest "["
                    // at or before index 5 is at 2, so indices 2 to 6 are deleted, leaving "hi".
                    // Without a "[" a single character is deleted.
                    int end = text.lastIndexOf("[", caretPos - 1);
                    if(end >= 0) {
                        this.inputEditText.getText().delete(end, caretPos);
                        return;
                    }
                }

                this.inputEditText.getText().delete(caretPos - 1, caretPos);
            }
        }

        // Named entries are reported to corpusListener first, then inserted as a face span built
        // by QqFaceManager.
        if(!TextUtils.isEmpty(corpusItemInfo.getName())) {
            if(this.corpusListener != null) {
                this.corpusListener.onItemSelected(corpusItemInfo);
            }

            SpannableString ss = QqFaceManager.getInstance().createFaceString(this.getContext(), corpusItemInfo.getId(), corpusItemInfo.getName());
            int start = this.inputEditText.getSelectionStart();
            // With no selection getSelectionStart returns -1, so the span is appended to the end
            // instead.
            if(start < 0) {
                this.inputEditText.append(ss);
            } else {
                this.inputEditText.getText().insert(start, ss);
            }
        }

    }

    public void setFunctionClickListener(FaceRelativeLayout.FunctionClickListener clickListener) {
        this.functionClickListener = clickListener;
    }

    /**
     * Receives the FaceItem tapped in a function grid.
     */
    public interface FunctionClickListener {
        void onClick(FaceItem item);
    }

    /**
     * onItemSelected is called with each named face before it is inserted into the field.
     */
    public interface CorpusListener {
        void onCleared();

        void onItemSelected(ChatItemInfo item);
    }
}
