/*
 * Shows a signed-in user a searchable two-column grid of active products, read once from the
 * database, and lets them open a detail dialog or put a product into their own cart node. onCreate
 * checks sign-in, binds views and listeners, then loadProducts fills the shared products list and
 * calls renderProducts. renderProducts filters that cached list by the search box and rebuilds the
 * grid from cards built in code. Search clicks and keyboard actions only re-run renderProducts
 * over the cache and never query the database again. Cards and the detail dialog both send the
 * cart action through addToCart, which keys the cart entry by user id and product id.
 */
package com.lanvarex.bondi;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShopActivity extends AppCompatActivity {

    private static final String TAG = "BondiShop";

    // Product data Firebase Realtime Database এ থাকবে: shopProducts/productId
    // Cart data Firebase Realtime Database এ থাকবে: shopCarts/userId/productId
    private static final String DATABASE_URL = "https://shop-db-default-rtdb.example/";

    private LinearLayout productContainer;
    /**
     * Held as a plain View, so any view in the layout can serve as the loading indicator;
     * loadProducts shows it and both callbacks hide it.
     */
    private View progressBar;
    private EditText searchInput;
    private TextView emptyText;
    private ScrollView shopScrollView;

    private DatabaseReference productsRef;
    /**
     * Set only after the sign-in check passes, and used by addToCart as the per-user segment of
     * the cart path.
     */
    private String userId;

    /**
     * Cache of the last successful load. Only onDataChange writes it; renderProducts reads it on
     * every search, so filtering never hits the network.
     */
    private final List<Product> products = new ArrayList<>();

    /**
     * Plain holder filled by loadProducts, which guarantees a non-empty name and non-null
     * description, imageUrl and category. Missing price and stock become 0.
     */
    private static class Product {
        String id;
        String name;
        String description;
        String imageUrl;
        String category;
        double price;
        long stock;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            Toast.makeText(this, "Shop ব্যবহার করতে Login করুন", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        productsRef = FirebaseDatabase.getInstance(DATABASE_URL).getReference("shopProducts");

        productContainer = findViewById(R.id.shopProductContainer);
        progressBar = findViewById(R.id.shopProgress);
        searchInput = findViewById(R.id.shopSearchInput);
        emptyText = findViewById(R.id.shopEmptyText);
        shopScrollView = findViewById(R.id.shopScrollView);

        findViewById(R.id.shopBackButton).setOnClickListener(v -> finish());
        findViewById(R.id.shopSearchButton).setOnClickListener(v -> {
            hideKeyboard();
            renderProducts();
        });
        // Returning true consumes every editor action, whatever its actionId, so the keyboard's
        // action key always runs the search.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            hideKeyboard();
            renderProducts();
            return true;
        });

        // Called after every view field is bound, because the click handlers and the load callback
        // read those fields.
        setupNavigation();
        loadProducts();
    }

    private void setupNavigation() {
        // Exact XML id অনুযায়ী navigation bind.
        View cartButton = findViewById(R.id.shopCartButton);
        // Each navigation view is null-checked, so the method tolerates a layout that lacks any of
        // these ids.
        if (cartButton != null) cartButton.setOnClickListener(v -> startActivity(new Intent(this, ShopCartActivity.class)));

        View navHome = findViewById(R.id.shopNavHome);
        if (navHome != null) navHome.setOnClickListener(v -> {
            if (shopScrollView != null) shopScrollView.smoothScrollTo(0, 0);
        });

        View navCategories = findViewById(R.id.shopNavCategories);
        if (navCategories != null) navCategories.setOnClickListener(v -> {
            if (shopScrollView != null) shopScrollView.smoothScrollTo(0, 0);
            Toast.makeText(this, "ক্যাটাগরি ফিল্টার পরের ধাপে যুক্ত হবে", Toast.LENGTH_SHORT).show();
        });

        View navCart = findViewById(R.id.shopNavCart);
        if (navCart != null) navCart.setOnClickListener(v ->
                Toast.makeText(this, "কার্ট পেজ পরের ধাপে যুক্ত হবে", Toast.LENGTH_SHORT).show());

        View navAccount = findViewById(R.id.shopNavAccount);
        if (navAccount != null) navAccount.setOnClickListener(v ->
                Toast.makeText(this, "Shop Account পেজ পরের ধাপে যুক্ত হবে", Toast.LENGTH_SHORT).show());
    }

    private void loadProducts() {
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        // Returns only children whose active child equals boolean true. It is a single read, so
        // later database changes are not shown until the activity is recreated.
        productsRef.orderByChild("active").equalTo(true)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A read that returns after the user left builds no cards, since Glide
                        // refuses a load for a destroyed activity.
                        if (isFinishing() || isDestroyed()) return;
                        // Cleared first so that a repeated load replaces the cache instead of
                        // appending duplicates.
                        products.clear();
                        for (DataSnapshot item : snapshot.getChildren()) {
                            String name = item.child("name").getValue(String.class);
                            // Entries with no name or an empty name are dropped entirely, so they
                            // never appear in search or the grid.
                            if (TextUtils.isEmpty(name)) continue;

                            Product product = new Product();
                            product.id = item.getKey();
                            product.name = name;
                            String description = item.child("description").getValue(String.class);
                            String imageUrl = item.child("imageUrl").getValue(String.class);
                            String category = item.child("category").getValue(String.class);
                            Double price = item.child("price").getValue(Double.class);
                            Long stock = item.child("stock").getValue(Long.class);
                            product.description = description == null ? "" : description;
                            product.imageUrl = imageUrl == null ? "" : imageUrl;
                            product.category = category == null ? "অন্যান্য" : category;
                            // A missing price shows as "৳ 0.00". A missing stock counts as out of
                            // stock, which disables the card's cart button.
                            product.price = price == null ? 0d : price;
                            product.stock = stock == null ? 0L : stock;
                            products.add(product);
                        }

                        // The progress view is hidden before rendering, and renderProducts decides
                        // whether the empty-state text is shown.
                        progressBar.setVisibility(View.GONE);
                        renderProducts();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // On failure the products list and the grid are left as they were; only
                        // the error text is shown.
                        progressBar.setVisibility(View.GONE);
                        Log.e(TAG, "Firebase product load failed: " + error.getCode() + " | " + error.getMessage());
                        emptyText.setText("পণ্য লোড করা যায়নি। ইন্টারনেট ও Firebase Rules পরীক্ষা করুন।");
                        emptyText.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void renderProducts() {
        if (productContainer == null) return;
        productContainer.removeAllViews();
        String search = searchInput.getText() == null ? "" : searchInput.getText().toString().trim().toLowerCase(Locale.ROOT);

        List<Product> visibleProducts = new ArrayList<>();
        for (Product product : products) {
            String searchableText = product.name + " " + product.category + " " + product.description;
            // An empty search keeps every product. Otherwise the query must appear in name,
            // category or description joined by spaces; for example, "shoe" matches a product
            // whose category is "Shoes" even if the name lacks it.
            if (!search.isEmpty() && !searchableText.toLowerCase(Locale.ROOT).contains(search)) continue;
            visibleProducts.add(product);
        }

        // Two messages: one for no active products at all, one for a search that filtered
        // everything out.
        if (visibleProducts.isEmpty()) {
            emptyText.setText(search.isEmpty() ? "এখনো কোনো সক্রিয় পণ্য পাওয়া যায়নি।" : "আপনার সার্চের সঙ্গে মেলে এমন পণ্য পাওয়া যায়নি।");
            emptyText.setVisibility(View.VISIBLE);
            return;
        }

        emptyText.setVisibility(View.GONE);
        // Two product cards per row
        LinearLayout rowLayout = null;
        for (int i = 0; i < visibleProducts.size(); i++) {
            if (i % 2 == 0) {
                rowLayout = new LinearLayout(this);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setGravity(Gravity.TOP);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowParams.bottomMargin = dp(10);
                rowLayout.setLayoutParams(rowParams);
                productContainer.addView(rowLayout);
            }

            View card = createProductCard(visibleProducts.get(i));
            // Zero width with weight 1 splits a row evenly between two cards. A lone last card
            // carries the only weight, so it takes the full row width.
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            cardParams.setMargins(dp(3), dp(2), dp(3), dp(2));
            card.setLayoutParams(cardParams);
            rowLayout.addView(card);
        }
    }

    /**
     * Builds one card from code: image, category, name, price, stock line, description preview, a
     * details link and a cart button. The product is captured by each listener, so clicks act on
     * this exact object.
     */
    private View createProductCard(Product product) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(8), dp(8), dp(8), dp(8));
        card.setBackground(roundedBackground(Color.WHITE, dp(12), 0xFFE8EAF0));
        card.setElevation(dp(2));

        ImageView image = new ImageView(this);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(145));
        image.setLayoutParams(imageParams);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(0xFFF7F8FA);
        image.setContentDescription(product.name);
        image.setAdjustViewBounds(false);
        // Glide loads only when a URL exists. The same gallery icon covers loading, load errors
        // and products with no URL.
        if (!TextUtils.isEmpty(product.imageUrl)) {
            Glide.with(this).load(product.imageUrl).fitCenter()
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_gallery)
                    .into(image);
        } else {
            image.setImageResource(android.R.drawable.ic_menu_gallery);
        }
        image.setOnClickListener(v -> showProductDetails(product));
        card.addView(image);

        TextView categoryTitle = new TextView(this);
        categoryTitle.setText(product.category);
        categoryTitle.setTextColor(0xFF7B8290);
        categoryTitle.setTextSize(11);
        categoryTitle.setMaxLines(1);
        categoryTitle.setEllipsize(TextUtils.TruncateAt.END);
        categoryTitle.setPadding(0, dp(7), 0, 0);
        card.addView(categoryTitle);

        TextView title = new TextView(this);
        title.setText(product.name);
        title.setTextColor(0xFF202633);
        title.setTextSize(14);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, dp(3), 0, 0);
        title.setOnClickListener(v -> showProductDetails(product));
        card.addView(title);

        TextView price = new TextView(this);
        price.setText(formatPrice(product.price));
        price.setTextColor(0xFFE52B62);
        price.setTextSize(17);
        price.setTypeface(null, Typeface.BOLD);
        price.setPadding(0, dp(5), 0, 0);
        card.addView(price);

        TextView stock = new TextView(this);
        stock.setText(product.stock > 0 ? "স্টকে আছে: " + product.stock : "স্টক শেষ");
        stock.setTextColor(product.stock > 0 ? 0xFF23834A : 0xFFD32F2F);
        stock.setTextSize(11);
        stock.setPadding(0, dp(3), 0, dp(3));
        card.addView(stock);

        TextView descriptionPreview = new TextView(this);
        // An empty description shows a prompt to open details; otherwise the trimmed text is cut
        // to three lines.
        descriptionPreview.setText(TextUtils.isEmpty(product.description)
                ? "পণ্যের বিস্তারিত জানতে দেখুন" : product.description.trim());
        descriptionPreview.setTextColor(0xFF626B79);
        descriptionPreview.setTextSize(12);
        descriptionPreview.setMaxLines(3);
        descriptionPreview.setEllipsize(TextUtils.TruncateAt.END);
        descriptionPreview.setPadding(0, dp(3), 0, 0);
        card.addView(descriptionPreview);

        TextView details = new TextView(this);
        details.setText("আরও দেখুন");
        details.setTextColor(0xFF1877F2);
        details.setTextSize(12);
        details.setTypeface(null, Typeface.BOLD);
        details.setPadding(0, dp(6), 0, dp(4));
        details.setOnClickListener(v -> showProductDetails(product));
        card.addView(details);

        Button addToCart = new Button(this);
        addToCart.setText(product.stock > 0 ? "Add to Cart" : "স্টক শেষ");
        addToCart.setAllCaps(false);
        addToCart.setTextSize(12);
        addToCart.setTextColor(0xFFFFFFFF);
        addToCart.setBackgroundTintList(ColorStateList.valueOf(product.stock > 0 ? 0xFFE52B62 : 0xFF9AA0AA));
        // Disabled for stock of 0 or below, so the card can call addToCart only for in-stock
        // products.
        addToCart.setEnabled(product.stock > 0);
        addToCart.setOnClickListener(v -> addToCart(product));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        buttonParams.topMargin = dp(7);
        addToCart.setLayoutParams(buttonParams);
        card.addView(addToCart);

        // The card, its image, title and details link all open the dialog; the button has its own
        // listener, so tapping it adds to cart without opening details.
        card.setOnClickListener(v -> showProductDetails(product));
        return card;
    }

    /**
     * Shows the full product in a scrollable AlertDialog. The positive button mirrors the card's
     * cart button: it is labelled and enabled by the same stock test.
     */
    private void showProductDetails(Product product) {
        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(dp(18), dp(8), dp(18), dp(12));

        ScrollView detailScroll = new ScrollView(this);
        // Wrapped in a ScrollView so a long description can scroll inside the dialog instead of
        // pushing the buttons off screen.
        detailScroll.setFillViewport(false);

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(230));
        ImageView image = new ImageView(this);
        image.setLayoutParams(imageParams);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(0xFFF7F8FA);
        image.setContentDescription(product.name);
        if (!TextUtils.isEmpty(product.imageUrl)) {
            Glide.with(this).load(product.imageUrl).fitCenter()
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_gallery)
                    .into(image);
        } else {
            image.setImageResource(android.R.drawable.ic_menu_gallery);
        }
        details.addView(image);

        TextView category = detailText(product.category, 13, 0xFF777F8C, false);
        category.setPadding(0, dp(12), 0, dp(3));
        details.addView(category);

        TextView title = detailText(product.name, 21, 0xFF202633, true);
        details.addView(title);

        TextView price = detailText(formatPrice(product.price), 22, 0xFFE52B62, true);
        price.setPadding(0, dp(8), 0, dp(4));
        details.addView(price);

        String stockText = product.stock > 0 ? "স্টকে আছে: " + product.stock : "স্টক শেষ";
        details.addView(detailText(stockText, 14, product.stock > 0 ? 0xFF23834A : 0xFFD32F2F, false));

        TextView descriptionLabel = detailText("পণ্যের বিস্তারিত", 16, 0xFF202633, true);
        descriptionLabel.setPadding(0, dp(14), 0, dp(5));
        details.addView(descriptionLabel);

        details.addView(detailText(TextUtils.isEmpty(product.description)
                ? "এই পণ্যের কোনো বিবরণ দেওয়া হয়নি।" : product.description, 14, 0xFF4B5563, false));

        detailScroll.addView(details);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Product Details")
                .setView(detailScroll)
                .setNegativeButton("বন্ধ করুন", (d, w) -> d.dismiss())
                .setPositiveButton(product.stock > 0 ? "Add to Cart" : "স্টক শেষ", (d, w) -> {
                    // Stock is checked again in the click handler, so even if the button were
                    // enabled an out-of-stock product would not be added.
                    if (product.stock > 0) addToCart(product);
                })
                .create();

        // Enabling is deferred to the show listener because AlertDialog creates its buttons when
        // shown; before that, getButton has nothing to return.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setEnabled(product.stock > 0));
        dialog.show();
    }

    /**
     * Builds a plain TextView for the dialog; the size is in sp, as setTextSize takes sp by
     * default.
     */
    private TextView detailText(String value, int textSizeSp, int color, boolean bold) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(textSizeSp);
        text.setTextColor(color);
        if (bold) text.setTypeface(null, Typeface.BOLD);
        return text;
    }

    /**
     * Writes one cart entry under shopCarts, then the user id, then the product id. Because the
     * product id is the key, adding the same product again rewrites the same entry with quantity
     * 1.
     */
    private void addToCart(Product product) {
        // Without an id there is no key for the cart path, so nothing is written.
        if (product.id == null) {
            Toast.makeText(this, "পণ্যের ID পাওয়া যায়নি", Toast.LENGTH_SHORT).show();
            return;
        }

        DatabaseReference cartItem = FirebaseDatabase.getInstance(DATABASE_URL)
                .getReference("shopCarts")
                .child(userId)
                .child(product.id);

        cartItem.child("productId").setValue(product.id);
        cartItem.child("name").setValue(product.name);
        cartItem.child("unitPrice").setValue(product.price);
        cartItem.child("quantity").setValue(1);
        // Only this last of the five writes has listeners, so the success or failure toast
        // reflects the imageUrl write alone.
        cartItem.child("imageUrl").setValue(product.imageUrl)
                .addOnSuccessListener(v -> Toast.makeText(this, "কার্টে যোগ করা হয়েছে", Toast.LENGTH_SHORT).show())
                .addOnFailureListener(e -> Toast.makeText(this, "কার্টে যোগ করা যায়নি: " + e.getMessage(), Toast.LENGTH_LONG).show());
    }

    /**
     * Used for the card background: a white fill, a 12dp corner radius passed in from the caller,
     * and a 1dp border in the given color.
     */
    private GradientDrawable roundedBackground(int fillColor, int radius, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(radius);
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    private String formatPrice(double price) {
        // Locale.US fixes the decimal point and, with no grouping flag, adds no thousands
        // separators; 1250.5 becomes "৳ 1250.50".
        return String.format(Locale.US, "৳ %.2f", price);
    }

    /**
     * Called before each search so the results are not hidden behind the keyboard. Any exception
     * is logged and ignored, so a failure never stops the search.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null && searchInput != null) {
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.w(TAG, "Keyboard hide failed", e);
        }
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds half up to whole pixels; at density 2.75, dp(10) gives 27.5 + 0.5 = 28 and
        // dp(145) gives 398.75 + 0.5, truncated to 399.
        return (int) (value * density + 0.5f);
    }
}
