/*
 * Shows a dashboard for the single page named by the pageId extra: the page name plus a text block
 * of totals, and buttons that open the page inbox and monetization screens with the same pageId.
 * Loading is a chain of single reads: pages/<pageId> for the title, then pageFollowers/<pageId>
 * for the follower count, then pagePosts/<pageId> for per-post sums. Each step starts the next one
 * from its callback.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class PageDashboardActivity extends AppCompatActivity {
private DatabaseReference root; private String pageId; private TextView pageTitle; private TextView statsText; private Button monetizationButton;
/**
 * A missing or blank pageId closes the screen before any view lookup or database access.
 */
@Override protected void onCreate(Bundle savedInstanceState){super.onCreate(savedInstanceState);setContentView(R.layout.activity_page_dashboard);pageId=getIntent().getStringExtra("pageId");if(pageId==null||pageId.trim().isEmpty()){finish();return;}root=FirebaseDatabase.getInstance().getReference();pageTitle=findViewById(R.id.pageTitle);statsText=findViewById(R.id.statsText);Button backButton=findViewById(R.id.backButton);Button inboxButton=findViewById(R.id.inboxButton);monetizationButton=findViewById(R.id.monetizationButton);backButton.setOnClickListener(v->finish());inboxButton.setOnClickListener(v->{Intent i=new Intent(this,PageInboxActivity.class);i.putExtra("pageId",pageId);startActivity(i);});monetizationButton.setOnClickListener(v->{Intent i=new Intent(this,PageMonetizationActivity.class);i.putExtra("pageId",pageId);startActivity(i);});loadDashboard();}
private void loadDashboard(){root.child("pages").child(pageId).addListenerForSingleValueEvent(new ValueEventListener(){@Override public void onDataChange(@NonNull DataSnapshot s){pageTitle.setText(value(s,"pageName","Page Dashboard"));loadAnalytics();}@Override public void onCancelled(@NonNull DatabaseError e){statsText.setText("Could not load dashboard.");}});}
/**
 * The counters live in one-element arrays so the anonymous listeners can update them; if the
 * follower read is cancelled, the chain still continues with 0 followers.
 */
private void loadAnalytics(){final long[] f={0},p={0},v={0},l={0},c={0},sh={0},vv={0};root.child("pageFollowers").child(pageId).addListenerForSingleValueEvent(new ValueEventListener(){@Override public void onDataChange(@NonNull DataSnapshot s){f[0]=s.getChildrenCount();loadPostAnalytics(f[0],p,v,l,c,sh,vv);}@Override public void onCancelled(@NonNull DatabaseError e){loadPostAnalytics(0,p,v,l,c,sh,vv);}});}
/**
 * Sums each post's counters, likes and comments counted from its likes and comments children,
 * but adds video views only when mediaType is video in any case; for
 * example, posts with viewCount 5 and 7, one of type VIDEO with videoViewCount 3, give Post Views
 * 12 and Video Views 3.
 */
private void loadPostAnalytics(long followers,long[] p,long[] v,long[] l,long[] c,long[] sh,long[] vv){root.child("pagePosts").child(pageId).addListenerForSingleValueEvent(new ValueEventListener(){@Override public void onDataChange(@NonNull DataSnapshot s){p[0]=s.getChildrenCount();for(DataSnapshot x:s.getChildren()){v[0]+=number(x.child("viewCount").getValue());l[0]+=x.child("likes").getChildrenCount();c[0]+=x.child("comments").getChildrenCount();sh[0]+=number(x.child("shareCount").getValue());String mediaType=x.child("mediaType").getValue(String.class);if("video".equalsIgnoreCase(mediaType)){vv[0]+=number(x.child("videoViewCount").getValue());}}statsText.setText("Page Insights\n\n"+"Followers: "+followers+"\n\n"+"Posts: "+p[0]+"\n\n"+"Post Views: "+v[0]+"\n\n"+"Likes: "+l[0]+"\n\n"+"Comments: "+c[0]+"\n\n"+"Shares: "+sh[0]+"\n\n"+"Video Views: "+vv[0]);}@Override public void onCancelled(@NonNull DatabaseError e){statsText.setText("Followers: "+followers+"\n\nUnable to load post analytics.");}});}
/**
 * value returns the default when the child is absent, and number turns any Number into a long and
 * anything else, including null or text, into 0.
 */
private String value(DataSnapshot s,String k,String d){String x=s.child(k).getValue(String.class);return x!=null?x:d;}private long number(Object o){if(o instanceof Number)return((Number)o).longValue();return 0;}}
