/*
 * Shows the details of a one-to-one red packet opened from a chat message. onCreate reads the
 * ChatMessage and ChatItem from the intent extras and treats an outgoing message as sent by the
 * current user. That choice picks one of two layouts, and a DownloadRedPacketThread is then
 * started for the packet's dealId. The thread answers through messageHandler: on what 200,
 * parseRedPacket turns the XML reply into a RedPacketInfo, the amount and title are stored,
 * isReceived is set, and updateView fills the screen. The static parsers read the /Data/Body and
 * /Data/Head sections of the server XML.
 */
package com.obvovik.tt.View;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.async.ServerRequests.DownloadRedPacketThread;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.SortableEntry;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.RoundBitmapUtils;
import com.obvovik.utils.StatusBarHelper;
import com.obvovik.utils.StoragePaths;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserRedPacketDetailsActivity extends BaseActivity {
    private ImageView     backButton;
    private ImageView     avatarView;
    private TextView      titleView;
    private TextView      contentView;
    private TextView      amountView;
    private TextView      statusView;
    private LinearLayout  aboveLayout;
    private LinearLayout  belowLayout;
    private TextView      remainNumView;
    private TextView      allMoneyView;
    private TextView      flagView;
    private TextView      sendPersonView;

    /**
     * Formatted packet amount, set only by the handler just before updateView reads it.
     */
    private String amountText;
    private ChatMessage   redPacket;
    private ChatItem      withItem;
    /**
     * Set in loadRedPacket from the message direction; it must be known before setContentView,
     * since it picks the layout.
     */
    private boolean       isSender   = false;
    /**
     * Stays false until a parsed reply reports a nonzero receivedCount.
     */
    private boolean       isReceived = false;
    /**
     * Packet title from the reply, shown in contentView.
     */
    private String        content    = "";

    /**
     * Created in a field initializer on the UI thread, so the handler runs on the main looper
     * after onCreate returns, by which time initViews has bound every view. Only what 200 is
     * handled; other codes and a null parse result leave the screen unchanged.
     */
    private Handler       messageHandler  = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    // The message object's string form is the raw XML reply.
                    RedPacketInfo redPacketInfo = parseRedPacket(msg.obj.toString());
                    if (redPacketInfo == null)
                        break;
                    amountText = TeamRedPacketDetailsActivity.formatMoney(redPacketInfo.amount);
                    content = redPacketInfo.title;
                    //领取人数不为0, 已领取
                    if(redPacketInfo.receivedCount != 0)
                        isReceived =true;
                    //更新界面
                    updateView();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView because it sets isSender, which decides the layout; it also
        // starts the download thread.
        loadRedPacket();

        if (isSender) {
            setContentView(R.layout.activity_redpacket_sender_isme);
        } else {
            setContentView(R.layout.activity_redpacket_details_user);
        }
        initViews();
        setupStatusBar();
    }

    private void loadRedPacket(){
        Intent intent = getIntent();
        if (intent != null) {
            redPacket = (ChatMessage) intent.getSerializableExtra("info");
            withItem = (ChatItem) intent.getSerializableExtra("withitem");
        }

        // An outgoing message means the current user sent the packet.
        if(!redPacket.incoming){
            isSender = true;
        }
        // Looks up the packet by the sender's dealId; the result comes back to messageHandler.
        DownloadRedPacketThread thread = new DownloadRedPacketThread(messageHandler, redPacket.sender.dealId);
        thread.start();
    }

    private void setupStatusBar(){
        // The translucent flag is applied only on KitKat and later, while the tint colour below is
        // set on every version.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setStatusBarTranslucent(true);
        }
        StatusBarHelper helper = new StatusBarHelper(this);
        helper.setStatusBarTintEnabled(true);
        helper.setStatusBarTintResource(R.color.redpacket_systemBar_color);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setStatusBarTranslucent(boolean on) {
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        window.setAttributes(winParams);
    }

    /**
     * Returns null for null or blank input, and for any parse error such as malformed XML or a
     * non-numeric AMT; the partial result is then discarded. Only direct element children of the
     * first /Data/Body are read, unknown tags are skipped, and for a repeated tag the last one
     * wins. For example, <Data><Body><AMT>5.2</AMT><YCSL>0</YCSL></Body></Data> gives amount 5.2,
     * receivedCount 0 and null title and packetNo.
     */
    public static RedPacketInfo parseRedPacket(String descriptionStr){
        RedPacketInfo packetInfo = null;
        try{
            if(descriptionStr != null && !descriptionStr.trim().equals("")){
                String Info = descriptionStr;
                packetInfo = new RedPacketInfo();

                // getBytes uses the platform default charset to feed the parser.
                ByteArrayInputStream stream = new ByteArrayInputStream(Info.getBytes());
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(stream);
                XPath xPath = XPathFactory.newInstance().newXPath();

                // Only the first Body element is used when several match.
                NodeList nodeList = (NodeList) xPath.evaluate("/Data/Body", document, XPathConstants.NODESET);
                if(nodeList.getLength() > 0){
                    Node bodyNode = nodeList.item(0);
                    NodeList bodyChildren = bodyNode.getChildNodes();
                    for (int j = 0; j < bodyChildren.getLength(); j++) {
                        Node bodyChild = bodyChildren.item(j);
                        if (bodyChild.getNodeType() == Node.ELEMENT_NODE) {
                            Element subEl = (Element) bodyChild;
                            if("FPHM".equals(subEl.getNodeName())){
                                if(subEl.getFirstChild() != null){
                                    packetInfo.packetNo = subEl.getFirstChild().getNodeValue();
                                }else{
                                    packetInfo.packetNo = null;
                                }
                            }
                            if("TITLE".equals(subEl.getNodeName())){
                                if(subEl.getFirstChild() != null){
                                    packetInfo.title = subEl.getFirstChild().getNodeValue();
                                }else{
                                    // A TITLE element with no text gets the default blessing text.
                                    packetInfo.title = "大吉大利 财源滚滚";
                                }
                            }
                            if("AMT".equals(subEl.getNodeName())){
                                if(subEl.getFirstChild() != null){
                                    packetInfo.amount = Float.parseFloat((subEl.getFirstChild().getNodeValue()));
                                }else{
                                    packetInfo.amount = 0;
                                }
                            }
                            if("USERID".equals(subEl.getNodeName())){
                                if(subEl.getFirstChild() != null){
                                    packetInfo.userId = subEl.getFirstChild().getNodeValue();
                                }else {
                                    packetInfo.userId = null;
                                }
                            }
                            if("TYP".equals(subEl.getNodeName())){
                                if(subEl.getFirstChild() != null){
                                    packetInfo.type = Integer.parseInt(subEl.getFirstChild().getNodeValue());
                                }else {
                                    packetInfo.type = 0;
                                }
                            }
                            if("COUNT".equals(subEl.getNodeName())){
                                if(subEl.getFirstChild() != null){
                                    packetInfo.count = Integer.parseInt(subEl.getFirstChild().getNodeValue());
                                }else{
                                    packetInfo.count = 0;
                                }
                            }
                            if("YCSL".equals(subEl.getNodeName())){
                                if(subEl.getFirstChild() != null){
                                    packetInfo.receivedCount = Integer.parseInt(subEl.getFirstChild().getNodeValue());
                                }else{
                                    // An empty YCSL element gives 1111, which is nonzero, so the
                                    // handler treats the packet as received.
                                    packetInfo.receivedCount = 1111;
                                }
                            }
                            if("WCAMT".equals(subEl.getNodeName())){
                                if(subEl.getFirstChild() != null){
                                    packetInfo.remainAmount = Float.parseFloat((subEl.getFirstChild().getNodeValue()));
                                }else {
                                    packetInfo.remainAmount = 0;
                                }
                            }
                            if("list".equals(subEl.getNodeName())){
                                // A list element with no child nodes adds no records.
                                if(subEl.getFirstChild() != null){
                                    // getElementsByTagName matches row elements at any depth below
                                    // list, not only direct children.
                                    NodeList rowNodes = subEl.getElementsByTagName("row");
                                    for(int k = 0; k < rowNodes.getLength(); k++){
                                        // Each row becomes one entry: USERID goes to name, DATE to
                                        // numberText, AMT to score and ISTOP to level. A row
                                        // without these tags is still added with null or zero
                                        // fields.
                                        SortableEntry entry = new SortableEntry();
                                        Node node = rowNodes.item(k);
                                        NodeList rowNode = node.getChildNodes();
                                        for (int l = 0; l < rowNode.getLength(); l++) {
                                            Node rowChild = rowNode.item(l);
                                            if (rowChild.getNodeType() == Node.ELEMENT_NODE) {
                                                Element element = (Element) rowChild;
                                                if("USERID".equals(element.getNodeName())){
                                                    if(element.getFirstChild() != null){
                                                        entry.name = element.getFirstChild().getNodeValue();
                                                    }else{
                                                        entry.name = null;
                                                    }
                                                }
                                                if("DATE".equals(element.getNodeName())){
                                                    if(element.getFirstChild() != null){
                                                        entry.numberText = element.getFirstChild().getNodeValue();
                                                    }else {
                                                        entry.numberText = null;
                                                    }
                                                }
                                                if("AMT".equals(element.getNodeName())){
                                                    if(element.getFirstChild() != null){
                                                        entry.score = Float.parseFloat((element.getFirstChild().getNodeValue()));
                                                    }else {
                                                        entry.score = 0f;
                                                    }
                                                }
                                                if("ISTOP".equals(element.getNodeName())){
                                                    if(element.getFirstChild() != null){
                                                        entry.level = Integer.parseInt(element.getFirstChild().getNodeValue());
                                                    }else {
                                                        entry.level = 0;
                                                    }
                                                }
                                            }
                                        }
                                        packetInfo.records.add(entry);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            packetInfo = null;
        }
        return packetInfo;
    }

    /**
     * Returns the RETCODE text from the first /Data/Head. It returns null for blank input, a
     * missing Head or RETCODE, or a parse error, which is only logged. An empty RETCODE element
     * yields "9999", and a repeated RETCODE keeps the last value.
     */
    public static String parseResultCode(String desStr){
        String code = null;
        try{
            if(desStr != null && !desStr.trim().equals("")){
                String Info = desStr;

                ByteArrayInputStream stream = new ByteArrayInputStream(Info.getBytes());
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(stream);
                XPath xPath = XPathFactory.newInstance().newXPath();

                NodeList nodeList = (NodeList) xPath.evaluate("/Data/Head", document, XPathConstants.NODESET);
                if(nodeList.getLength() > 0){
                    Node bodyNode = nodeList.item(0);
                    NodeList bodyChildren = bodyNode.getChildNodes();
                    for (int j = 0; j < bodyChildren.getLength(); j++) {
                        Node bodyChild = bodyChildren.item(j);
                        if (bodyChild.getNodeType() == Node.ELEMENT_NODE) {
                            Element subEl = (Element) bodyChild;
                            if("RETCODE".equals(subEl.getNodeName())) {
                                if (subEl.getFirstChild() != null) {
                                    code = subEl.getFirstChild().getNodeValue();
                                } else {
                                    code = "9999";
                                }
                            }
                        }
                    }
                }

            }
        }catch (Exception e){
            Log.d("tt","拆红包解析信息出错"+e);
        }
        return code;
    }

    /**
     * isReceived decides the status and summary text, while isSender decides the avatar, title and
     * extra lines. For a receiver, statusView is written twice and ends with the "money can be
     * used to send red packets" line. For example, an unreceived packet with amountText 8.88 shows
     * "红包金额8.88元".
     */
    private void updateView(){
        contentView.setText(content);
        if(isReceived){
            statusView.setText("已领取");
            remainNumView.setText("1个红包共" + amountText + "元");
            if(isSender){
                sendPersonView.setText("收到的钱可以用来转账");
            }
        } else {
            statusView.setText("等待好友领取");
            remainNumView.setText("红包金额" + amountText + "元");
            if(isSender){
                sendPersonView.setText("未领取的红包，将于24小时后发起退款");
            }
        }

        if(isSender){
            // The sender's avatar comes from the current user's cached icon file, with rounded
            // corners.
            Bitmap bitmap = RoundBitmapUtils.roundCornersCompact(BitmapFactory.decodeFile (StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE, AppConfig.currentUser.account)));
            avatarView.setImageBitmap(bitmap);
            titleView.setText(AppConfig.currentUser.nickname+"的红包");
        } else {
            amountView.setText("¥ "+amountText);
            // The receiver's screen names the chat contact as the packet's owner.
            titleView.setText(withItem.contact.userInfo.nickname+"的红包");
            flagView.setText("已存入零钱，可直接提现");
            statusView.setText("收到的钱可用来发红包");
            // The contact avatar is decoded only when avatar bytes are present; otherwise the
            // layout's image stays.
            if (withItem.contact.avatar != null) {
                Bitmap bitmap = BitmapUtil
                        .decodeBytes(withItem.contact.avatar);
                avatarView.setImageBitmap(bitmap);
            }
        }

        // The back listener is attached here, so it is set once a reply has been parsed and
        // replaced on each later update.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Binds views from whichever of the two layouts onCreate set.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.image_back);
        avatarView = (ImageView) findViewById(R.id.image_redpacket_user);
        titleView = (TextView) findViewById(R.id.tv_name_user);
        contentView = (TextView) findViewById(R.id.tv_content_rp);
        amountView = (TextView) findViewById(R.id.tv_num_rp);
        statusView = (TextView) findViewById(R.id.tv_user_below);
        aboveLayout = (LinearLayout) findViewById(R.id.ll_above_user_rp);
        belowLayout = (LinearLayout) findViewById(R.id.ll_below_user_rp);
        remainNumView = (TextView) findViewById(R.id.tv_user_rp_remain_num);
        allMoneyView = (TextView) findViewById(R.id.tv_user_rp_allmoney);
        sendPersonView = (TextView) findViewById(R.id.tv_redpacket_person_send);
        flagView = (TextView) findViewById(R.id.tv_flag_rp);
    }

    /**
     * Plain holder for one parsed reply; fields keep Java defaults unless their tag appears in the
     * Body.
     */
    public static class RedPacketInfo {
        public String packetNo;
        public String title;
        public String userId;
        public int type;
        public int count;
        /**
         * Number of claims reported by YCSL; nonzero marks the packet as received on this screen.
         */
        public int receivedCount;
        public float amount;
        public float remainAmount;
        /**
         * One entry per list row, in document order; starts empty, so a reply without rows leaves
         * it empty rather than null.
         */
        public List<SortableEntry> records = new ArrayList<SortableEntry>();
    }
}
