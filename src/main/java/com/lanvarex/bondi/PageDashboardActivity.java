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
private void loadAnalytics(){final long[] posts={0},views={0},likes={0},comments={0},shares={0},videoViews={0};root.child("pageFollowers").child(pageId).addListenerForSingleValueEvent(new ValueEventListener(){@Override public void onDataChange(@NonNull DataSnapshot s){loadPostAnalytics(s.getChildrenCount(),posts,views,likes,comments,shares,videoViews);}@Override public void onCancelled(@NonNull DatabaseError e){loadPostAnalytics(0,posts,views,likes,comments,shares,videoViews);}});}
/**
 * Sums each post's counters, likes and comments counted from its likes and comments children,
 * but adds video views only when mediaType is video in any case; for
 * example, posts with viewCount 5 and 7, one of type VIDEO with videoViewCount 3, give Post Views
 * 12 and Video Views 3.
 */
private void loadPostAnalytics(long followers,long[] posts,long[] views,long[] likes,long[] comments,long[] shares,long[] videoViews){root.child("pagePosts").child(pageId).addListenerForSingleValueEvent(new ValueEventListener(){@Override public void onDataChange(@NonNull DataSnapshot s){posts[0]=s.getChildrenCount();for(DataSnapshot post:s.getChildren()){views[0]+=number(post.child("viewCount").getValue());likes[0]+=post.child("likes").getChildrenCount();comments[0]+=post.child("comments").getChildrenCount();shares[0]+=number(post.child("shareCount").getValue());String mediaType=post.child("mediaType").getValue(String.class);if("video".equalsIgnoreCase(mediaType)){videoViews[0]+=number(post.child("videoViewCount").getValue());}}statsText.setText("Page Insights\n\n"+"Followers: "+followers+"\n\n"+"Posts: "+posts[0]+"\n\n"+"Post Views: "+views[0]+"\n\n"+"Likes: "+likes[0]+"\n\n"+"Comments: "+comments[0]+"\n\n"+"Shares: "+shares[0]+"\n\n"+"Video Views: "+videoViews[0]);}@Override public void onCancelled(@NonNull DatabaseError e){statsText.setText("Followers: "+followers+"\n\nUnable to load post analytics.");}});}
/**
 * value returns the default when the child is absent, and number turns any Number into a long and
 * anything else, including null or text, into 0.
 */
private String value(DataSnapshot s,String key,String fallback){String x=s.child(key).getValue(String.class);return x!=null?x:fallback;}private long number(Object o){if(o instanceof Number)return((Number)o).longValue();return 0;}}
