/*
 * Shows one conversation stored in Firestore under chats/{chatId}/messages: a live list of message
 * bubbles, a composer and an attachment picker. onCreate reads the intent extras and builds the
 * views, then listen() attaches a snapshot listener that redraws every row on each change and
 * marks received one-to-one messages read in a single batch. Sending writes a message document and
 * only then updates the chat's lastMessage and updatedAt. Attachments are copied to the cache,
 * uploaded, and the returned URL is stored in the message. Long-press selection drives reply,
 * forward and an undoable delayed delete, all keyed by message id.
 */
package pk.welsavel.whatsapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends Activity {
    private FirebaseAuth auth;
    private FirebaseFirestore db;
    /**
     * messages holds one row per shown message, and attachmentPreview holds the pending
     * attachment. selectionBar and undoBar start GONE and are shown only while a selection or a
     * pending delete exists.
     */
    private LinearLayout messages, attachmentPreview, selectionBar, undoBar;
    private ScrollView scroll;
    private EditText input;
    /**
     * replyMessageId and replyText are set by replySelected and used up by addReply on the next
     * send. pendingName and pendingType describe pendingAttachment and are cleared with it.
     */
    private String chatId, otherUid, phone, name, replyMessageId, replyText, pendingName, pendingType;
    /**
     * cameraUri is a MediaStore entry created before the camera opens, so the capture has a place
     * to be written; it is deleted again if the capture is cancelled.
     */
    private Uri pendingAttachment, cameraUri;
    /**
     * While uploading is true, send() refuses to start another message.
     */
    private boolean group, uploading;
    /**
     * Insertion order is kept, so firstSelected returns the earliest still-selected message and
     * forwarding keeps tap order. A put on an existing key in addBubble swaps in the fresh
     * snapshot without moving it.
     */
    private final Map<String, DocumentSnapshot> selected = new LinkedHashMap<>();
    /**
     * Both maps are filled by addBubble on every redraw, and each entry is replaced with the
     * newest view for that id; entries for messages that are no longer listed are not removed.
     */
    private final Map<String, View> messageRows = new HashMap<>();
    private final Map<String, TextView> messageChecks = new HashMap<>();
    /**
     * Ids hidden by an undoable delete. listen() keeps their rows hidden, and does not mark them
     * read, until undoDelete clears the set and shows the rows.
     */
    private final Set<String> pendingHidden = new HashSet<>();
    /**
     * Bound to the main looper, so the delayed delete runs on the UI thread and can change undoBar
     * directly.
     */
    private final Handler deleteHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a delete is waiting out its delay; the runnable sets it back to null
     * when it runs.
     */
    private Runnable pendingDelete;
    private ListenerRegistration messagesListener;
    /**
     * 812 is used as a literal for the forward contact picker, alongside these request codes.
     */
    private static final int PICK_ATTACHMENT = 810, TAKE_PHOTO = 811, CAMERA_PERMISSION = 813;

    /**
     * Later methods call auth.getUid() and use chatId without null checks, which holds only
     * because the activity finishes here before building anything when either is missing.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); auth = FirebaseAuth.getInstance(); db = FirebaseFirestore.getInstance();
        Intent in = getIntent(); chatId = in.getStringExtra("chatId"); otherUid = in.getStringExtra("otherUid");
        name = in.getStringExtra("name"); phone = in.getStringExtra("phone"); group = in.getBooleanExtra("group", false);
        if (auth.getCurrentUser() == null || chatId == null) { finish(); return; }
        // myName loads asynchronously and stays empty until this read succeeds, so group messages
        // sent before then carry an empty senderName.
        build(in.getStringExtra("subtitle")); db.collection("users").document(auth.getUid()).get().addOnSuccessListener(d -> { String n=d.getString("name"); if(n!=null) myName=n; });
        listen();
    }
    /**
     * Builds the screen top to bottom: title bar, selection bar, message list, attachment preview,
     * composer, then undo bar. Each is added once, and later methods only change their visibility
     * or children.
     */
    private void build(String subtitle) {
        LinearLayout root = Ui.vertical(this); root.setBackgroundColor(Ui.CHAT_BG);
        LinearLayout bar = Ui.horizontal(this); bar.setBackgroundColor(Ui.GREEN_DARK); bar.setPadding(Ui.dp(this,4), Ui.dp(this,6), Ui.dp(this,8), Ui.dp(this,6));
        TextView back = Ui.text(this,"←",24,Color.WHITE,true); back.setGravity(Gravity.CENTER); back.setOnClickListener(v->finish());
        bar.addView(back,new LinearLayout.LayoutParams(Ui.dp(this,40),Ui.dp(this,44)));
        TextView avatar=Ui.avatar(this,name,40); avatar.setOnClickListener(v->openProfile()); bar.addView(avatar);
        LinearLayout titles=Ui.vertical(this); titles.setPadding(Ui.dp(this,10),0,0,0); titles.addView(Ui.text(this,name==null?"WelsaVel user":name,17,Color.WHITE,true));
        // The subtitle extra wins; otherwise a phone of 12345 shows as +12345. With neither, no
        // subtitle line is added.
        String sub=subtitle!=null?subtitle:(phone!=null&&!phone.isEmpty()?"+"+phone:""); if(!sub.isEmpty()) titles.addView(Ui.text(this,sub,12,Color.parseColor("#CDEBE3"),false));
        bar.addView(titles,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); titles.setOnClickListener(v->openProfile());
        // The outlined button that opens the external messaging app exists only in one-to-one
        // chats, because it needs a single phone number.
        if(!group){ TextView wa=Ui.text(this,"WhatsApp",12,Color.WHITE,true); wa.setGravity(Gravity.CENTER); wa.setBackground(Ui.outline(this,Color.TRANSPARENT,Color.WHITE,14)); wa.setPadding(Ui.dp(this,10),Ui.dp(this,6),Ui.dp(this,10),Ui.dp(this,6)); wa.setOnClickListener(v->openWhatsApp()); bar.addView(wa); }
        root.addView(bar);
        selectionBar = Ui.horizontal(this); selectionBar.setGravity(Gravity.CENTER_VERTICAL); selectionBar.setPadding(Ui.dp(this,10),Ui.dp(this,6),Ui.dp(this,10),Ui.dp(this,6)); selectionBar.setBackgroundColor(Color.parseColor("#DFF4ED")); selectionBar.setVisibility(View.GONE);
        // The tag lets updateSelectionUi find this label with findViewWithTag without keeping a
        // field for it.
        TextView selectedCount=Ui.text(this,"0 selected",15,Ui.TEXT,true); selectedCount.setTag("count"); selectionBar.addView(selectedCount,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        TextView reply=action("Reply"), forward=action("Forward"), delete=action("Delete"), cancel=action("✕");
        selectionBar.addView(reply); selectionBar.addView(forward); selectionBar.addView(delete); selectionBar.addView(cancel);
        // The cancel action only clears the selection; Reply, Forward and Delete each act on the
        // current selection and then empty it.
        reply.setOnClickListener(v->replySelected()); forward.setOnClickListener(v->forwardSelected()); delete.setOnClickListener(v->confirmDeleteSelected()); cancel.setOnClickListener(v->clearSelection());
        root.addView(selectionBar);
        scroll=new ScrollView(this); messages=Ui.vertical(this); messages.setPadding(Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8));
        // Zero height with weight 1 makes the list take whatever space the bars and composer
        // leave.
        scroll.addView(messages); root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        attachmentPreview=Ui.vertical(this); root.addView(attachmentPreview);
        LinearLayout composer=Ui.horizontal(this); composer.setPadding(Ui.dp(this,6),Ui.dp(this,6),Ui.dp(this,6),Ui.dp(this,6));
        TextView attach=Ui.text(this,"＋",24,Ui.GREEN_DARK,true); attach.setGravity(Gravity.CENTER); attach.setOnClickListener(v->pickAttachment());
        composer.addView(attach,new LinearLayout.LayoutParams(Ui.dp(this,42),Ui.dp(this,46)));
        input=new EditText(this); input.setHint("Message"); input.setTextSize(16); input.setMaxLines(4); input.setBackground(Ui.shape(this,Color.WHITE,24)); input.setPadding(Ui.dp(this,16),Ui.dp(this,10),Ui.dp(this,16),Ui.dp(this,10));
        composer.addView(input,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        TextView send=Ui.text(this,"➤",20,Color.WHITE,true); send.setGravity(Gravity.CENTER); send.setBackground(Ui.circle(Ui.GREEN_DARK)); send.setOnClickListener(v->send());
        composer.addView(send,Ui.lp(this,46,46,6,0,0,0)); root.addView(composer);
        undoBar=Ui.horizontal(this); undoBar.setGravity(Gravity.CENTER_VERTICAL); undoBar.setPadding(Ui.dp(this,16),Ui.dp(this,10),Ui.dp(this,10),Ui.dp(this,10)); undoBar.setBackgroundColor(Color.parseColor("#323232")); undoBar.setVisibility(View.GONE);
        // The undo bar sits below the composer and is shown only between scheduleDelete and the
        // timer firing or undoDelete.
        undoBar.addView(Ui.text(this,"Message deleted",14,Color.WHITE,false),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); TextView undo=Ui.text(this,"UNDO",14,Color.parseColor("#69F0AE"),true); undo.setPadding(Ui.dp(this,12),Ui.dp(this,6),Ui.dp(this,12),Ui.dp(this,6)); undo.setOnClickListener(v->undoDelete()); undoBar.addView(undo); root.addView(undoBar); setContentView(root); Ui.fitSystemBars(root,bar,composer,6);
    }
    private void listen() {
        // Ordered oldest first and capped to the newest 300 by limitToLast, so older messages
        // never appear here. Every snapshot rebuilds the whole list from scratch; selected rows
        // that are still listed are tinted again, and the others leave the selection.
        messagesListener=db.collection("chats").document(chatId).collection("messages").orderBy("createdAt",Query.Direction.ASCENDING).limitToLast(300).addSnapshotListener((snap,error)->{
            if(error!=null){Ui.toast(this,"Chat could not load: "+error.getMessage());return;}
            // Each snapshot clears every row and adds them back. Read updates are gathered into
            // one batch, and listed records every id still present, including rows hidden by a
            // pending delete.
            if(snap==null)return; messages.removeAllViews(); WriteBatch reads=db.batch(); boolean hasReads=false; Set<String> listed=new HashSet<>();
            for(DocumentSnapshot d:snap.getDocuments()){
                // A missing createdAt is shown with the current time; the stored value is left
                // alone.
                String text=d.getString("text"),sender=d.getString("senderId"); boolean mine=auth.getUid().equals(sender); Long time=d.getLong("createdAt");
                @SuppressWarnings("unchecked") List<String> hidden=(List<String>)d.get("hiddenFor");
                // Messages hidden for this user are skipped entirely and left out of listed, so
                // they also drop out of the selection below.
                if(hidden!=null&&hidden.contains(auth.getUid()))continue; listed.add(d.getId());
                addBubble(d,text==null?"":text,mine,time==null?System.currentTimeMillis():time,d.getString("senderName"),d.getString("mediaUrl"),d.getString("mediaType"),d.getString("fileName"),Boolean.TRUE.equals(d.getBoolean("read")));
                // addBubble has just registered this row, so the lookup finds it. The continue
                // also skips read marking for messages waiting to be deleted.
                if(pendingHidden.contains(d.getId())){messageRows.get(d.getId()).setVisibility(View.GONE);continue;}
                // Only received, unread messages in one-to-one chats are marked. The write
                // triggers another snapshot in which read is true, so each message is updated
                // once.
                if(!mine&&!group&&!Boolean.TRUE.equals(d.getBoolean("read"))){reads.update(d.getReference(),"read",true,"readAt",System.currentTimeMillis());hasReads=true;}
            }
            // An empty batch is never committed. Pruning selected by listed removes ids that were
            // deleted or hidden since the last snapshot.
            if(hasReads)reads.commit(); selected.keySet().retainAll(listed); updateSelectionUi();
        });
    }
    /**
     * Removing the listener stops snapshot callbacks from redrawing views of a destroyed activity.
     */
    @Override protected void onDestroy(){super.onDestroy();if(messagesListener!=null)messagesListener.remove();}
    /**
     * A pending attachment takes over the send, and the typed text becomes its caption. Plain text
     * is sent only when no attachment is waiting.
     */
    private void send(){
        if(uploading){Ui.toast(this,"Please wait for the attachment upload.");return;}
        if(pendingAttachment!=null){uploadAttachment(pendingAttachment);return;}
        // The input is cleared before the write finishes and refilled with the same body if the
        // write fails, so a failed message can be sent again.
        String body=input.getText().toString().trim(); if(body.isEmpty())return; input.setText(""); long now=System.currentTimeMillis(); Map<String,Object> m=baseMessage(body,now);
        // addReply adds the reply fields and then clears the reply state and hint, so a reply
        // applies to exactly one outgoing message.
        addReply(m);
        // updateLast runs only after the message document exists, with the same timestamp used for
        // createdAt.
        db.collection("chats").document(chatId).collection("messages").add(m).addOnSuccessListener(x->updateLast(body,now)).addOnFailureListener(e->{input.setText(body);Ui.toast(this,"Message not sent: "+e.getMessage());});
    }
    private String myName="";
    /**
     * Group messages carry senderName and one-to-one messages carry receiverId, never both.
     * createdAt is the client clock in milliseconds.
     */
    private Map<String,Object> baseMessage(String body,long now){ Map<String,Object>m=new HashMap<>();m.put("text",body);m.put("senderId",auth.getUid());m.put("createdAt",now);m.put("read",false);
        if(replyMessageId!=null){m.put("replyToId",replyMessageId);m.put("replyText",replyText==null?"":replyText);} m.put(group?"senderName":"receiverId",group?myName:otherUid); return m; }
    /**
     * Safe to call after baseMessage has already added the same fields: it writes identical
     * values, and it resets the reply state whether or not a reply was set.
     */
    private void addReply(Map<String,Object>m){if(replyMessageId!=null){m.put("replyToId",replyMessageId);m.put("replyText",replyText==null?"":replyText);}replyMessageId=null;replyText=null;input.setHint("Message");}

    /**
     * Builds one row: a check box, then a bubble aligned to the end for own messages and to the
     * start for others. The 56 dp margin on the far side keeps bubbles from spanning the full
     * width.
     */
    private void addBubble(DocumentSnapshot document,String body,boolean mine,long time,String senderName,String mediaUrl,String mediaType,String fileName,boolean read){
        LinearLayout row=Ui.horizontal(this); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView check=Ui.text(this,"",15,Color.WHITE,true); check.setGravity(Gravity.CENTER); check.setContentDescription("Select message");
        check.setBackground(Ui.outline(this,Color.WHITE,Color.parseColor("#8A969C"),7)); row.addView(check,new LinearLayout.LayoutParams(Ui.dp(this,26),Ui.dp(this,26))); messageChecks.put(document.getId(),check);
        LinearLayout bubbleArea=Ui.horizontal(this);bubbleArea.setGravity(mine?Gravity.END:Gravity.START);row.addView(bubbleArea,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        LinearLayout card=Ui.vertical(this);card.setBackground(Ui.shape(this,mine?Ui.GREEN_SOFT:Color.WHITE,12));card.setPadding(Ui.dp(this,10),Ui.dp(this,6),Ui.dp(this,10),Ui.dp(this,4));
        // In groups, the sender's name heads bubbles from other members; one-to-one bubbles never
        // show it.
        if(group&&!mine&&senderName!=null&&!senderName.isEmpty())card.addView(Ui.text(this,senderName,13,Ui.GREEN_DARK,true));
        // A quoted reply is cut to two lines inside the bubble, above any attachment and text.
        String quoted=document.getString("replyText"); if(quoted!=null&&!quoted.isEmpty()){TextView q=Ui.text(this,"↩  "+quoted,13,Ui.TEXT_2,false);q.setMaxLines(2);q.setBackground(Ui.shape(this,Color.parseColor("#E8F5F1"),7));q.setPadding(Ui.dp(this,8),Ui.dp(this,5),Ui.dp(this,8),Ui.dp(this,5));card.addView(q);}
        // The icon follows the MIME prefix: image/png gets the camera, video/mp4 the clapper, and
        // anything else, including a null type, the document icon.
        if(mediaUrl!=null&&!mediaUrl.isEmpty()){String icon=mediaType!=null&&mediaType.startsWith("image/")?"📷":mediaType!=null&&mediaType.startsWith("video/")?"🎬":"📄";TextView file=Ui.text(this,icon+"  "+(fileName==null?"Attachment":fileName)+"\nTap to open",14,Ui.TEXT,true);file.setBackground(Ui.shape(this,Color.parseColor("#F0F2F5"),8));file.setPadding(Ui.dp(this,10),Ui.dp(this,8),Ui.dp(this,10),Ui.dp(this,8));file.setOnClickListener(v->openAttachment(mediaUrl,mediaType));card.addView(file);}
        if(!body.isEmpty())card.addView(Ui.text(this,body,16,Ui.TEXT,false));
        // Ticks appear only on own messages: one while unread, two once read, and the stamp turns
        // green and bold when read.
        String ticks=mine?(read?"  ✓✓":"  ✓"):""; TextView stamp=Ui.text(this,Ui.time(time)+ticks,11,read&&mine?Ui.GREEN_DARK:Ui.TEXT_2,read&&mine);stamp.setGravity(Gravity.END);card.addView(stamp);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);p.setMargins(mine?Ui.dp(this,56):0,Ui.dp(this,2),mine?0:Ui.dp(this,56),Ui.dp(this,2));bubbleArea.addView(card,p);
        // The check box always toggles. A row tap toggles only while a selection exists, and a
        // long press on the bubble can start one.
        check.setOnClickListener(v->toggleSelection(document,row));
        row.setOnClickListener(v->{if(!selected.isEmpty())toggleSelection(document,row);});
        // On a redraw a row that is still selected is tinted again and its stored snapshot
        // refreshed. Each added row posts a scroll to the bottom, so the list jumps to the newest
        // message on every snapshot.
        card.setOnLongClickListener(v->{toggleSelection(document,row);return true;});messageRows.put(document.getId(),row);if(selected.containsKey(document.getId())){selected.put(document.getId(),document);row.setBackgroundColor(Color.parseColor("#D7F1E9"));check.setText("✓");check.setBackground(Ui.circle(Ui.GREEN_DARK));}messages.addView(row);scroll.post(()->scroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Item 0 opens the camera, item 1 a photo or video picker, and item 2 a document picker.
     */
    private void pickAttachment(){ new AlertDialog.Builder(this).setTitle("Attach").setItems(new String[]{"Camera","Photo or video","Document"},(d,which)->{ if(which==0)openCamera();else openPicker(which==1); }).show(); }
    /**
     * The wildcard type plus EXTRA_MIME_TYPES limits the picker to the listed types: images and
     * videos, or PDF, plain text and Word files.
     */
    private void openPicker(boolean mediaOnly){ Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("*/*");i.putExtra(Intent.EXTRA_MIME_TYPES,mediaOnly?new String[]{"image/*","video/*"}:new String[]{"application/pdf","text/plain","application/msword","application/vnd.openxmlformats-officedocument.wordprocessingml.document"});startActivityForResult(i,PICK_ATTACHMENT); }
    /**
     * Without permission this only asks for it and returns; onRequestPermissionsResult calls back
     * in once it is granted. The pre-made MediaStore entry receives the full-size photo through
     * EXTRA_OUTPUT.
     */
    private void openCamera(){ if(checkSelfPermission(android.Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{android.Manifest.permission.CAMERA},CAMERA_PERMISSION);return;} try{ContentValues values=new ContentValues();values.put(MediaStore.Images.Media.DISPLAY_NAME,"WelsaVel_"+System.currentTimeMillis()+".jpg");values.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg");cameraUri=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);if(cameraUri==null)throw new Exception("Camera file unavailable");Intent camera=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);camera.putExtra(MediaStore.EXTRA_OUTPUT,cameraUri);camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);startActivityForResult(camera,TAKE_PHOTO); }catch(Exception e){Ui.toast(this,"Camera could not be opened.");} }
    /**
     * A denied or empty result for the camera request shows a toast, and results for other request
     * codes fall through to super only.
     */
    @Override public void onRequestPermissionsResult(int request,String[]permissions,int[]results){super.onRequestPermissionsResult(request,permissions,results); if(request==CAMERA_PERMISSION&&results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)openCamera(); else if(request==CAMERA_PERMISSION)Ui.toast(this,"Camera permission is required.");}
    /**
     * A persistable grant throws for providers that do not offer one; the error is ignored and the
     * preview still opens. A cancelled capture deletes its empty MediaStore entry, and code 812
     * hands the picked contact to forwardTo.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data); if(request==PICK_ATTACHMENT&&result==RESULT_OK&&data!=null&&data.getData()!=null){Uri uri=data.getData();try{getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception ignored){}showAttachmentPreview(uri);} if(request==TAKE_PHOTO){ if(result==RESULT_OK&&cameraUri!=null)showAttachmentPreview(cameraUri); else if(cameraUri!=null){try{getContentResolver().delete(cameraUri,null,null);}catch(Exception ignored){}cameraUri=null;} } if(request==812&&result==RESULT_OK&&data!=null)forwardTo(data); }
    /**
     * The limit is 25 × 1024 × 1024 = 26214400 bytes. fileSize returns 0 when the size is unknown,
     * so such files pass. Image types also get a 180 dp cropped preview above the name box.
     */
    private void showAttachmentPreview(Uri uri){ if(fileSize(uri)>25*1024*1024){Ui.toast(this,"Maximum attachment size is 25 MB.");return;} pendingAttachment=uri;pendingName=fileName(uri);pendingType=getContentResolver().getType(uri);if(pendingType==null)pendingType="application/octet-stream"; attachmentPreview.removeAllViews();attachmentPreview.setPadding(Ui.dp(this,10),Ui.dp(this,6),Ui.dp(this,10),0);LinearLayout box=Ui.horizontal(this);box.setGravity(Gravity.CENTER_VERTICAL);box.setBackground(Ui.shape(this,Color.WHITE,12));box.setPadding(Ui.dp(this,12),Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8));String icon=pendingType.startsWith("image/")?"📷":pendingType.startsWith("video/")?"🎬":"📄"; if(pendingType.startsWith("image/")){try{ImageView preview=new ImageView(this);preview.setScaleType(ImageView.ScaleType.CENTER_CROP);preview.setImageURI(uri);attachmentPreview.addView(preview,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,180)));}catch(Exception ignored){}}box.addView(Ui.text(this,icon+"  "+pendingName+"\nReady to send",14,Ui.TEXT,true),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));TextView remove=Ui.text(this,"✕",20,Color.RED,true);remove.setPadding(Ui.dp(this,12),Ui.dp(this,8),Ui.dp(this,12),Ui.dp(this,8));remove.setOnClickListener(v->clearAttachment());box.addView(remove);attachmentPreview.addView(box); }
    /**
     * Clears only the pending attachment; caption text in the input is kept.
     */
    private void clearAttachment(){pendingAttachment=null;pendingName=null;pendingType=null;attachmentPreview.removeAllViews();}
    /**
     * The size is checked again at send time. The message reference gets its generated id now but
     * is written only after upload. Unsafe name characters become underscores, so my photo (1).jpg
     * becomes my_photo__1_.jpg.
     */
    private void uploadAttachment(Uri uri){long size=fileSize(uri); if(size>25*1024*1024){Ui.toast(this,"Maximum attachment size is 25 MB.");return;} String uploadName=pendingName==null?fileName(uri):pendingName, mimeType=pendingType==null?getContentResolver().getType(uri):pendingType; if(mimeType==null)mimeType="application/octet-stream"; String attachedMime=mimeType; String caption=input.getText().toString().trim(); uploading=true; input.setText("Uploading…"); input.setEnabled(false); DocumentReference ref=db.collection("chats").document(chatId).collection("messages").document(); String safe=uploadName.replaceAll("[^A-Za-z0-9._-]", "_"); File uploadFile;
        // If the copy fails, the input is unlocked and the caption restored, and the pending
        // attachment stays for another try.
        try{uploadFile=cacheCopy(uri,safe);}catch(Exception e){uploading=false;input.setText(caption);input.setEnabled(true);Ui.toast(this,"Attachment could not be read. Please select it again.");return;}
        // Success needs a non-empty url in the result. Reply fields are added only here, so a
        // failed upload keeps the reply for the retry. On error the caption comes back and the
        // pending attachment stays.
        CloudApi.upload(this,"/api/welsavel/media",uploadFile,uploadName,attachedMime,(result,error)->{if(error==null&&result!=null&&!result.optString("url").isEmpty()){long now=System.currentTimeMillis();Map<String,Object>m=baseMessage(caption,now);m.put("mediaUrl",result.optString("url"));m.put("mediaType",attachedMime);m.put("fileName",uploadName);m.put("fileSize",size);addReply(m);ref.set(m).addOnSuccessListener(x->updateLast(caption.isEmpty()?attachmentLabel(attachedMime):caption,now)).addOnFailureListener(e->Ui.toast(this,"Attachment message failed: "+e.getMessage()));uploading=false;input.setText("");input.setEnabled(true);clearAttachment();uploadFile.delete();}else{uploading=false;input.setText(caption);input.setEnabled(true);Ui.toast(this,"Upload failed: "+(error==null?"Cloud did not return a file URL.":error));}});}
    /**
     * The timestamp prefix keeps two copies of the same name apart, and the loop copies 64 KiB at
     * a time until read returns 0 or -1.
     */
    private File cacheCopy(Uri source,String safeName) throws Exception{File dir=new File(getCacheDir(),"outgoing_media");if(!dir.exists()&&!dir.mkdirs())throw new IllegalStateException("Cache unavailable");File target=new File(dir,System.currentTimeMillis()+"_"+safeName);try(InputStream in=getContentResolver().openInputStream(source);FileOutputStream out=new FileOutputStream(target)){if(in==null)throw new IllegalStateException("File does not exist");byte[]buffer=new byte[65536];int n;while((n=in.read(buffer))>0)out.write(buffer,0,n);}return target;}
    /**
     * In groups the preview is prefixed with the sender's name once known, so name N and text hi
     * give N: hi; otherwise the text is stored as is.
     */
    private void updateLast(String preview,long now){Map<String,Object>u=new HashMap<>();u.put("lastMessage",group&&!myName.isEmpty()?myName+": "+preview:preview);u.put("updatedAt",now);db.collection("chats").document(chatId).update(u);}
    /**
     * Used as the chat preview when an attachment is sent with no caption.
     */
    private String attachmentLabel(String type){return type.startsWith("image/")?"📷 Photo":type.startsWith("video/")?"🎬 Video":"📄 File";}
    /**
     * If no app handles the URL with its MIME type, the view is retried with the URL alone.
     */
    private void openAttachment(String url,String type){try{Intent i=new Intent(Intent.ACTION_VIEW);i.setDataAndType(Uri.parse(url),type==null?"*/*":type);startActivity(i);}catch(Exception e){startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}}
    /**
     * Falls back to attachment when the provider returns no cursor, no row or a null name.
     */
    private String fileName(Uri uri){String result="attachment";Cursor c=getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null);if(c!=null){if(c.moveToFirst())result=c.getString(0);c.close();}return result==null?"attachment":result;}
    /**
     * Returns 0 when there is no cursor, no row or a null size column.
     */
    private long fileSize(Uri uri){long result=0;Cursor c=getContentResolver().query(uri,new String[]{OpenableColumns.SIZE},null,null,null);if(c!=null){if(c.moveToFirst()&&!c.isNull(0))result=c.getLong(0);c.close();}return result;}

    private void openWhatsApp(){
        if(phone==null||phone.isEmpty()){Ui.toast(this,"Phone number is unavailable.");return;}
        try{
            // URLEncoder turns spaces into +, and these become %20, so hi there is sent as
            // hi%20there.
            String encoded=URLEncoder.encode(input.getText().toString(),StandardCharsets.UTF_8.name()).replace("+","%20");
            // Pinning the package makes a missing app throw, and the catch reports it as not
            // installed.
            Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse("whatsapp://send?phone="+phone+"&text="+encoded));i.setPackage("com.whatsapp");startActivity(i);
        }catch(Exception e){Ui.toast(this,"WhatsApp is not installed.");}
    }
    /**
     * Only one-to-one chats with a known other uid open a profile; in groups this does nothing.
     */
    private void openProfile(){if(!group&&otherUid!=null)startActivity(new Intent(this,ProfileActivity.class).putExtra("uid",otherUid).putExtra("chatId",chatId));}


    private TextView action(String label){TextView v=Ui.text(this,label,13,Ui.GREEN_DARK,true);v.setGravity(Gravity.CENTER);v.setPadding(Ui.dp(this,9),Ui.dp(this,8),Ui.dp(this,9),Ui.dp(this,8));return v;}
    /**
     * The check may be missing from messageChecks, so only the row tint is sure to change; the
     * count and bar are always refreshed.
     */
    private void toggleSelection(DocumentSnapshot d,View row){TextView check=messageChecks.get(d.getId());if(selected.containsKey(d.getId())){selected.remove(d.getId());row.setBackgroundColor(Color.TRANSPARENT);if(check!=null){check.setText("");check.setBackground(Ui.outline(this,Color.WHITE,Color.parseColor("#8A969C"),7));}}else{selected.put(d.getId(),d);row.setBackgroundColor(Color.parseColor("#D7F1E9"));if(check!=null){check.setText("✓");check.setBackground(Ui.circle(Ui.GREEN_DARK));}}updateSelectionUi();}
    /**
     * Hides the bar when nothing is selected and shows the count otherwise.
     */
    private void updateSelectionUi(){selectionBar.setVisibility(selected.isEmpty()?View.GONE:View.VISIBLE);TextView count=selectionBar.findViewWithTag("count");if(count!=null)count.setText(selected.size()+" selected");}
    /**
     * Resets the tint and check of every selected row before emptying the map, since the map is
     * the only record of which rows were tinted.
     */
    private void clearSelection(){for(String id:selected.keySet()){View row=messageRows.get(id);if(row!=null)row.setBackgroundColor(Color.TRANSPARENT);TextView check=messageChecks.get(id);if(check!=null){check.setText("");check.setBackground(Ui.outline(this,Color.WHITE,Color.parseColor("#8A969C"),7));}}selected.clear();updateSelectionUi();}
    /**
     * Returns the earliest inserted selection, so replying with several messages selected quotes
     * the first one picked.
     */
    private DocumentSnapshot firstSelected(){return selected.isEmpty()?null:selected.values().iterator().next();}
    /**
     * Prefers the text, then the file name, then the word Attachment.
     */
    private String messageLabel(DocumentSnapshot d){String body=d.getString("text");if(body!=null&&!body.isEmpty())return body;String file=d.getString("fileName");return file==null?"Attachment":file;}
    /**
     * Only one message can be replied to; the rest of the selection is dropped by clearSelection.
     */
    private void replySelected(){if(selected.isEmpty())return;DocumentSnapshot d=firstSelected();replyMessageId=d.getId();replyText=messageLabel(d);input.setHint("Replying to: "+replyText);clearSelection();input.requestFocus();}
    /**
     * Selected messages are saved as JSON in shared preferences before the contact picker opens,
     * and forwardTo reads them back when the result arrives.
     */
    private void forwardSelected(){
        if(selected.isEmpty())return;
        try{
            JSONArray items=new JSONArray();
            // Missing fields become empty strings, so forwardTo can test the url with isEmpty.
            for(DocumentSnapshot d:selected.values()){JSONObject x=new JSONObject();x.put("text",d.getString("text")==null?"":d.getString("text"));x.put("url",d.getString("mediaUrl")==null?"":d.getString("mediaUrl"));x.put("type",d.getString("mediaType")==null?"":d.getString("mediaType"));x.put("name",d.getString("fileName")==null?"":d.getString("fileName"));items.put(x);}
            getSharedPreferences("welsavel_forward",MODE_PRIVATE).edit().putString("items",items.toString()).apply();clearSelection();
            Intent i=new Intent(this,PickContactsActivity.class);i.putExtra("single",true).putExtra("title","Forward to");startActivityForResult(i,812);
        }catch(Exception e){Ui.toast(this,"Could not prepare selected messages.");}
    }
    /**
     * The selection is copied first because scheduleDelete clears the map before the timer fires.
     */
    private void confirmDeleteSelected(){
        if(selected.isEmpty())return;final ArrayList<DocumentSnapshot> items=new ArrayList<>(selected.values());
        new AlertDialog.Builder(this).setTitle("Delete selected items?").setMessage("Sent items will be deleted for everyone. Received items will be removed from your chat view.").setNegativeButton("Cancel",null).setPositiveButton("Delete",(dialog,which)->scheduleDelete(items)).show();
    }
    /**
     * Rows vanish at once and their ids go into pendingHidden, so snapshot redraws during the 3000
     * ms window keep them hidden. When the timer fires, a message this user sent is deleted for
     * everyone, while a received one only gets this uid added to hiddenFor, which listen() then
     * skips. A delete still waiting is carried out first, so UNDO takes back only the newest one.
     */
    private void scheduleDelete(ArrayList<DocumentSnapshot> items){if(pendingDelete!=null){deleteHandler.removeCallbacks(pendingDelete);pendingDelete.run();}for(DocumentSnapshot d:items){pendingHidden.add(d.getId());View row=messageRows.get(d.getId());if(row!=null)row.setVisibility(View.GONE);}clearSelection();undoBar.setVisibility(View.VISIBLE);pendingDelete=()->{for(DocumentSnapshot d:items){if(auth.getUid().equals(d.getString("senderId")))d.getReference().delete().addOnFailureListener(e->Ui.toast(this,"Some items could not be deleted."));else d.getReference().update("hiddenFor",FieldValue.arrayUnion(auth.getUid())).addOnFailureListener(e->Ui.toast(this,"Some items could not be deleted."));}undoBar.setVisibility(View.GONE);pendingDelete=null;};deleteHandler.postDelayed(pendingDelete,3000);}
    /**
     * Cancels the timer and clears every pending id, then shows every known row again; the next
     * snapshot redraws from the stored data anyway.
     */
    private void undoDelete(){if(pendingDelete==null)return;deleteHandler.removeCallbacks(pendingDelete);pendingDelete=null;pendingHidden.clear();for(View row:messageRows.values())row.setVisibility(View.VISIBLE);undoBar.setVisibility(View.GONE);Ui.toast(this,"Delete undone.");}
    /**
     * Forwards a single item using the same preferences key and request code 812 as
     * forwardSelected.
     */
    private void forwardMessage(String body,String mediaUrl,String mediaType,String fileName){Intent i=new Intent(this,PickContactsActivity.class);i.putExtra("single",true).putExtra("title","Forward to");startActivityForResult(i,812);try{JSONArray items=new JSONArray();items.put(new JSONObject().put("text",body).put("url",mediaUrl==null?"":mediaUrl).put("type",mediaType==null?"":mediaType).put("name",fileName==null?"":fileName));getSharedPreferences("welsavel_forward",MODE_PRIVATE).edit().putString("items",items.toString()).apply();}catch(Exception e){Ui.toast(this,"Could not prepare message.");}}
    /**
     * Only the first picked person is used. The chat id joins both uids in sorted order, so uids b
     * and a give a_b from either side. A merge set creates the chat or updates it. Each item gets
     * createdAt now+n so the forwarded order survives the ascending createdAt sort, and all items
     * are written in one batch.
     */
    private void forwardTo(Intent data){ ArrayList<Store.Person> picked=Store.unpack(data.getStringArrayListExtra("people")); if(picked.isEmpty())return; Store.Person p=picked.get(0); ArrayList<String>phones=new ArrayList<>();phones.add(p.phone); Directory.registered(db,phones,auth.getUid(),found->{String target=found.get(p.phone); if(target==null){Ui.toast(this,"This contact is not registered on WelsaVel.");return;} String id=auth.getUid().compareTo(target)<0?auth.getUid()+"_"+target:target+"_"+auth.getUid(); ArrayList<String>members=new ArrayList<>();members.add(auth.getUid());members.add(target); Map<String,Object>chat=new HashMap<>();chat.put("members",members);chat.put("group",false);chat.put("updatedAt",System.currentTimeMillis()); db.collection("chats").document(id).set(chat,SetOptions.merge()).addOnSuccessListener(x->{try{JSONArray items=new JSONArray(getSharedPreferences("welsavel_forward",MODE_PRIVATE).getString("items","[]"));WriteBatch batch=db.batch();long now=System.currentTimeMillis();for(int n=0;n<items.length();n++){JSONObject item=items.getJSONObject(n);Map<String,Object>m=new HashMap<>();m.put("text",item.optString("text"));m.put("senderId",auth.getUid());m.put("receiverId",target);m.put("createdAt",now+n);m.put("read",false);m.put("forwarded",true);String url=item.optString("url");if(!url.isEmpty()){m.put("mediaUrl",url);m.put("mediaType",item.optString("type"));m.put("fileName",item.optString("name"));}batch.set(db.collection("chats").document(id).collection("messages").document(),m);}batch.commit().addOnSuccessListener(y->Ui.toast(this,items.length()+" item(s) forwarded to "+p.name)).addOnFailureListener(e->Ui.toast(this,"Forward failed: "+e.getMessage()));}catch(Exception e){Ui.toast(this,"Forward data is invalid.");}});});}
}
