/*
 * Shows one user's profile screen, built in code, for the uid passed in the intent, and fills it
 * from that user's Firestore "users" document once the read returns. When the profile counts as
 * the viewer's own, it also offers a picture upload (pick, downscale, JPEG, upload through
 * CloudApi, then merge photoUrl) and a details editor whose save runs a transaction over
 * "phoneOwners" and "users". With a chatId it lists web links found in the newest 100 messages and
 * can hide the whole chat for the current user. The profileName, profilePhone and profileEmail
 * fields carry state between loading, showDetails, editProfile and saveProfile.
 */
package pk.welsavel.whatsapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.WriteBatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProfileActivity extends Activity {
    /**
     * Request code that onActivityResult checks, so results from any other request are ignored.
     */
    private static final int PICK_PHOTO = 991;
    /**
     * uid is the profile being shown and chatId is optional; mine decides whether the upload and
     * edit controls appear.
     */
    private FirebaseAuth auth; private FirebaseFirestore db; private String uid, chatId; private boolean mine;
    private TextView titleView, detailView; private ImageView photo;
    /**
     * Last loaded or saved details. editProfile prefills its fields from these, and saveProfile
     * treats profilePhone as the number whose claim it may release. They start empty, so
     * showDetails shows placeholders until data arrives.
     */
    private String profileName = "", profilePhone = "", profileEmail = "";
    @Override public void onCreate(Bundle bundle) { super.onCreate(bundle);
        // mine is true if the caller passes it or if the signed-in uid equals the requested uid.
        // Uploads and saves still write to the auth.getUid() document, not to uid.
        auth=FirebaseAuth.getInstance(); db=FirebaseFirestore.getInstance(); uid=getIntent().getStringExtra("uid"); chatId=getIntent().getStringExtra("chatId"); mine=getIntent().getBooleanExtra("mine",false)||(auth.getUid()!=null&&auth.getUid().equals(uid));
        // Without a uid there is no document to read, so the screen closes; the return keeps build
        // from running after finish.
        if(uid==null){finish();return;} build();
    }
    /**
     * Builds the whole view tree first, then starts up to two asynchronous Firestore reads whose
     * callbacks fill in the title, details, photo and media list later.
     */
    private void build(){ ScrollView scroll=new ScrollView(this); LinearLayout root=Ui.vertical(this); root.setPadding(Ui.dp(this,18),Ui.dp(this,28),Ui.dp(this,18),Ui.dp(this,28));
        // The header row doubles as the back control and simply finishes the activity.
        TextView back=Ui.text(this,"\u2190  Profile",22,Color.WHITE,true); back.setGravity(Gravity.CENTER_VERTICAL); back.setBackgroundColor(Ui.GREEN_DARK); back.setPadding(Ui.dp(this,16),Ui.dp(this,14),Ui.dp(this,16),Ui.dp(this,14)); back.setOnClickListener(v->finish()); root.addView(back);
        // The photo view is a fixed 118dp square centred in its row; its image comes later from
        // loadImage or from the picked picture.
        photo=new ImageView(this); photo.setScaleType(ImageView.ScaleType.CENTER_CROP); photo.setBackground(Ui.circle(Ui.GREEN_SOFT)); LinearLayout row=Ui.horizontal(this); row.setGravity(Gravity.CENTER); row.addView(photo,new LinearLayout.LayoutParams(Ui.dp(this,118),Ui.dp(this,118))); root.addView(row,Ui.lp(this,MATCH_PARENT,WRAP_CONTENT,0,22,0,12));
        // These placeholder texts stay until the user read succeeds (showDetails) or fails (error
        // text).
        titleView=Ui.text(this,"Loading profile…",22,Ui.TEXT,true); titleView.setGravity(Gravity.CENTER); root.addView(titleView); detailView=Ui.text(this,"Loading registered details…",14,Ui.TEXT_2,false); detailView.setGravity(Gravity.CENTER); root.addView(detailView);
        // The picker asks for any image type through ACTION_OPEN_DOCUMENT, and its result comes
        // back to onActivityResult tagged with PICK_PHOTO.
        if(mine){ TextView upload=Ui.button(this,"Upload profile picture",true); root.addView(upload,Ui.lp(this,MATCH_PARENT,48,0,16,0,8)); upload.setOnClickListener(v->{Intent pick=new Intent(Intent.ACTION_OPEN_DOCUMENT);pick.setType("image/*");pick.addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(pick,PICK_PHOTO);}); TextView edit=Ui.button(this,"Edit profile details",false); root.addView(edit,Ui.lp(this,MATCH_PARENT,48,0,0,0,8)); edit.setOnClickListener(v->editProfile()); }
        // Without a chatId the heading text is empty, but the heading and the empty media
        // container are still added.
        root.addView(Ui.text(this,chatId==null?"":"Shared media",18,Ui.TEXT,true),Ui.lp(this,MATCH_PARENT,WRAP_CONTENT,0,20,0,8)); LinearLayout media=Ui.vertical(this); root.addView(media);
        // Clearing runs only from the dialog's positive button, so one tap on the button alone
        // changes nothing.
        if(chatId!=null){ TextView clear=Ui.button(this,"Clear this chat and media",false); root.addView(clear,Ui.lp(this,MATCH_PARENT,48,0,12,0,8)); clear.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Clear chat?").setMessage("Messages and media will be removed from this account view. This cannot be undone on this device.").setNegativeButton("Cancel",null).setPositiveButton("Clear",(d,w)->clearChat()).show()); }
        // Phone-login accounts use a synthetic "p<number>@login.welsavel.app" email; fall back to it for missing phone/email.
        db.collection("users").document(uid).get(Source.DEFAULT).addOnSuccessListener(doc->{ String n=doc.getString("name"); String p=doc.getString("phone"); String e=doc.getString("email"); String url=doc.getString("photoUrl"); String authEmail=auth.getCurrentUser()==null?"":auth.getCurrentUser().getEmail(); if((p==null||p.isEmpty())&&authEmail!=null&&authEmail.matches("p[0-9]+@login\\.welsavel\\.app")) p=authEmail.substring(1, authEmail.indexOf('@')); if((e==null||e.isEmpty())&&authEmail!=null&&!authEmail.endsWith("@login.welsavel.app")) e=authEmail; profileName=n==null?"":n; profilePhone=p==null?"":p; profileEmail=e==null?"":e; showDetails(); if(url!=null&&!url.isEmpty()) loadImage(url,photo); else photo.setImageResource(android.R.drawable.sym_def_app_icon); }).addOnFailureListener(e->{ titleView.setText("Profile"); detailView.setText("Could not load profile. Check internet and try again."); });
        // Reads the newest 100 messages by createdAt and skips any whose mediaUrl is missing,
        // empty or not http/https. Each remaining one becomes a row that opens the link with a
        // browsable ACTION_VIEW, labelled "Media" when fileName is null. If no row was added, a
        // "No shared media yet." line is shown instead.
        if(chatId!=null) db.collection("chats").document(chatId).collection("messages").orderBy("createdAt",Query.Direction.DESCENDING).limit(100).get().addOnSuccessListener(s->{ for(DocumentSnapshot d:s.getDocuments()){ String url=d.getString("mediaUrl"); if(url==null||url.isEmpty())continue; Uri link=Uri.parse(url); if(!isWebUri(link))continue; TextView item=Ui.text(this,"📎  "+(d.getString("fileName")==null?"Media":d.getString("fileName")),14,Ui.GREEN_DARK,true); item.setPadding(Ui.dp(this,12),Ui.dp(this,12),Ui.dp(this,12),Ui.dp(this,12)); item.setBackground(Ui.shape(this,Color.WHITE,10)); item.setOnClickListener(v->{ Intent view=new Intent(Intent.ACTION_VIEW,link); view.addCategory(Intent.CATEGORY_BROWSABLE); startActivity(view); }); media.addView(item,Ui.lp(this,MATCH_PARENT,WRAP_CONTENT,0,0,0,7)); } if(media.getChildCount()==0) media.addView(Ui.text(this,"No shared media yet.",14,Ui.TEXT_2,false)); });
        // The ScrollView wraps the column so a long media list can scroll.
        scroll.addView(root); setContentView(scroll);
    }
    /**
     * Scales by ratio = min(1, 1200 / longest side). A 4000x3000 picture gives 0.3 and becomes
     * 1200x900, while an 800x600 one gives 1 and is kept as is. Math.max(1, …) keeps each side at
     * least one pixel. The picture is written as JPEG at quality 88 to a timestamped cache file
     * and previewed at once. Any exception shows a toast and returns before the upload starts.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){ super.onActivityResult(requestCode,resultCode,data); if(requestCode!=PICK_PHOTO||resultCode!=RESULT_OK||data==null||data.getData()==null)return; Uri uri=data.getData(); final File f; try{ Bitmap original=MediaStore.Images.Media.getBitmap(getContentResolver(),uri); int max=1200; float ratio=Math.min(1f,(float)max/Math.max(original.getWidth(),original.getHeight())); Bitmap ready=ratio<1f?Bitmap.createScaledBitmap(original,Math.max(1,(int)(original.getWidth()*ratio)),Math.max(1,(int)(original.getHeight()*ratio)),true):original; f=new File(getCacheDir(),"profile_"+System.currentTimeMillis()+".jpg"); try(FileOutputStream out=new FileOutputStream(f)){ if(!ready.compress(Bitmap.CompressFormat.JPEG,88,out)) throw new Exception("Image compression failed"); } photo.setImageBitmap(ready); Ui.toast(this,"Uploading profile picture…"); } catch(Exception e){ Ui.toast(this,"Picture could not be read."); return; }
        // Runs only after the cached JPEG was written, which is deleted once the upload is done.
        // An empty "url" in the reply stops the save.
        // The merge write changes only photoUrl and profileUpdatedAt, so the other user fields
        // stay as they are.
        CloudApi.upload(this,"/api/welsavel/media",f,"profile.jpg","image/jpeg",(r,e)->{ f.delete(); if(e!=null||r==null){ Ui.toast(this,"Picture upload failed: "+(e==null?"Cloud error":e)); return; } String url=r.optString("url"); if(url.isEmpty()){ Ui.toast(this,"Picture upload failed: no file URL received."); return; } Map<String,Object> m=new HashMap<>(); m.put("photoUrl",url); m.put("profileUpdatedAt",System.currentTimeMillis()); db.collection("users").document(auth.getUid()).set(m,SetOptions.merge()).addOnSuccessListener(v->{ loadImage(url,photo); Ui.toast(this,"Profile picture updated."); }).addOnFailureListener(x->Ui.toast(this,"Picture uploaded but profile could not be saved: "+x.getMessage())); });
    }
    /**
     * Downloads and decodes on a new background thread, then posts the bitmap to the view's UI
     * thread, because views may only be changed there. Any exception is swallowed and leaves the
     * image as it was.
     */
    static void loadImage(String url, ImageView target){ new Thread(()->{try(InputStream in=new URL(url).openStream()){Bitmap b=BitmapFactory.decodeStream(in);target.post(()->target.setImageBitmap(b));}catch(Exception ignored){}}).start(); }
    /**
     * Accepts only http or https, in any letter case. A URI with no scheme gives null here and is
     * rejected.
     */
    private static boolean isWebUri(Uri u){ String s=u.getScheme(); return s!=null&&(s.equalsIgnoreCase("http")||s.equalsIgnoreCase("https")); }
    /**
     * The phone is shown with a leading "+", and the email line appears only on the viewer's own
     * profile. For example, on one's own profile, phone "15550100" with no email shows "+15550100"
     * and then "Add registered email". Another user's profile with no phone shows "Add profile
     * details".
     */
    private void showDetails(){ titleView.setText(profileName.isEmpty()?"WelsaVel user":profileName); StringBuilder s=new StringBuilder(); if(!profilePhone.isEmpty())s.append("+").append(profilePhone); if(mine){ if(s.length()>0)s.append("\n"); s.append(!profileEmail.isEmpty()?profileEmail:"Add registered email"); } detailView.setText(s.length()==0?"Add profile details":s.toString()); }
    /**
     * The inputs are cleaned before saveProfile validates them: the name is trimmed, the phone
     * goes through Store.normalize, and the email is trimmed and lowercased with Locale.ROOT so
     * the result does not depend on the device language. The dialog opens prefilled with the
     * cached values.
     */
    private void editProfile(){ LinearLayout f=Ui.vertical(this); f.setPadding(Ui.dp(this,20),0,Ui.dp(this,20),0); EditText name=Ui.input(this,"Full name"),phone=Ui.input(this,"Mobile number"),email=Ui.input(this,"Registered email"); name.setText(profileName); phone.setText(profilePhone); email.setText(profileEmail); phone.setInputType(android.text.InputType.TYPE_CLASS_PHONE); email.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); f.addView(name); f.addView(phone); f.addView(email); new AlertDialog.Builder(this).setTitle("Edit profile").setView(f).setNegativeButton("Cancel",null).setPositiveButton("Save",(d,w)->saveProfile(name.getText().toString().trim(),Store.normalize(phone.getText().toString()),email.getText().toString().trim().toLowerCase(Locale.ROOT))).show(); }
    // Claims the phone number in "phoneOwners" atomically so no two accounts share it, and
    // releases this account's claim on the number it had before.
    private void saveProfile(String n,String p,String e){ if(n.isEmpty()||!Store.validPhone(p)||!Patterns.EMAIL_ADDRESS.matcher(e).matches()){Ui.toast(this,"Enter name, valid mobile number and registered email.");return;} DocumentReference owner=db.collection("phoneOwners").document(p), user=db.collection("users").document(auth.getUid()), previous=profilePhone.isEmpty()||profilePhone.equals(p)?null:db.collection("phoneOwners").document(profilePhone); db.runTransaction(tx->{DocumentSnapshot o=tx.get(owner), old=previous==null?null:tx.get(previous);if(o.exists()&&!auth.getUid().equals(o.getString("ownerUid")))throw new IllegalStateException("PHONE_USED");if(old!=null&&auth.getUid().equals(old.getString("ownerUid")))tx.delete(previous);if(!o.exists()){Map<String,Object> r=new HashMap<>();r.put("ownerUid",auth.getUid());r.put("createdAt",System.currentTimeMillis());tx.set(owner,r);}Map<String,Object> m=new HashMap<>();m.put("name",n);m.put("phone",p);m.put("email",e);m.put("profileUpdatedAt",System.currentTimeMillis());tx.set(user,m,SetOptions.merge());return null;}).addOnSuccessListener(x->{profileName=n;profilePhone=p;profileEmail=e;showDetails();Ui.toast(this,"Profile details saved.");}).addOnFailureListener(x->Ui.toast(this,x.getMessage()!=null&&x.getMessage().contains("PHONE_USED")?"This mobile number belongs to another account.":"Profile could not be saved.")); }
    // Messages are not deleted; the current user is added to each message's "hiddenFor" list, in
    // batches of 400 that keep under Firestore's 500 writes a batch.
    private void clearChat(){ db.collection("chats").document(chatId).collection("messages").get().addOnSuccessListener(s->{List<Task<Void>> commits=new ArrayList<>();WriteBatch b=db.batch();int n=0;for(DocumentSnapshot d:s.getDocuments()){b.update(d.getReference(),"hiddenFor",FieldValue.arrayUnion(auth.getUid()));if(++n%400==0){commits.add(b.commit());b=db.batch();}}commits.add(b.commit());Tasks.whenAll(commits).addOnSuccessListener(x->{Ui.toast(this,"Chat cleared.");finish();}).addOnFailureListener(e->Ui.toast(this,"Could not clear chat."));}); }
}
