/*
 * Binds the home screen's RecyclerView from a list of card kinds and, for each position, an index
 * into one of four item sources: a single hero item, banner items, category items and web items.
 * The constructor reads once from the object database which items are stored locally and keeps one
 * flag per item, in lists parallel to the item lists. onCreateViewHolder inflates a layout
 * according to the card kind, and onBindViewHolder fills it with images, texts, a premium border
 * and an offline dimming. Clicking a card builds a deep link string and hands it to
 * DeepLinkHandler.
 */
package app.frame.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import app.deeplink.DeepLinkHandler;
import app.frame.core.model.FrameItem;

import com.garrivia.lune.Activities.MainActivity;
import com.garrivia.lune.Libraries.AppSettings;
import com.garrivia.lune.Libraries.AppUtils;
import com.garrivia.lune.Libraries.ObjectDatabase;
import com.garrivia.lune.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Each position's card kind is in cardTypes (0 hero, 1 category pair, 2 banner, 3 about, 4 web),
 * and the item it shows is picked by itemPositions, so both lists must have one entry per
 * position.
 */
public class HomeCardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * Category cards show two items per row, so row r uses indices 2r and 2r+1 of this list.
     */
    ArrayList<FrameItem> categoryItems;
    ArrayList<FrameItem> bannerItems;
    ArrayList<FrameItem> webItems;
    FrameItem heroItem;
    /**
     * getItemCount returns this list's size, so its length sets the number of cards.
     */
    ArrayList<Integer> cardTypes;
    /**
     * For category rows this holds the row number, not an item index; for banner and web cards it
     * is the direct index into bannerItems or webItems.
     */
    ArrayList<Integer> itemPositions;
    SharedPreferences prefs;
    /**
     * Only ever set to true, in onCreateViewHolder, once any of the three purchase flags in the
     * preferences is true; it then stays true for the life of this adapter.
     */
    Boolean premium = false;
    private ObjectDatabase database;
    ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    private String deepLinkPrefix;
    private AppUtils appUtils;
    private AppSettings subscriptionState;

    /**
     * These flags are filled once in the constructor, so items stored or removed later are not
     * reflected until a new adapter is built.
     */
    private Boolean heroFavorited;
    /**
     * Each list is parallel to its item list: index i holds whether item i's url had a database
     * entry.
     */
    private List<Boolean> categoryFavorites;
    private List<Boolean> bannerFavorites;
    private List<Boolean> webFavorites;

    /**
     * The context must be a MainActivity because of the cast below, which throws
     * ClassCastException otherwise; heroItem must be non-null, since its url is looked up right
     * away.
     */
    public HomeCardsAdapter(FrameItem heroItem, ArrayList<FrameItem> bannerItems, ArrayList<FrameItem> categoryItems, ArrayList<FrameItem> webItems, ArrayList<Integer> cardTypes, ArrayList<Integer> itemPositions, Context context) {
        this.context = context;
        this.bannerItems = bannerItems;
        this.heroItem = heroItem;
        this.categoryItems = categoryItems;
        this.webItems = webItems;
        this.cardTypes = cardTypes;
        this.itemPositions = itemPositions;
        imageLoader = ImageLoader.getInstance();
        // This prefix is prepended to every deep link built in the click listeners, and it is also
        // used to test whether an item url is already a full deep link.
        deepLinkPrefix = context.getString(R.string.deeplinkPrefix);

        database = ObjectDatabase.getInstance(context);
        appUtils = new AppUtils();
        // The subscription state from the activity is queried at every bind, alongside the premium
        // flag read from preferences.
        this.subscriptionState = ((MainActivity) context).getHelper();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled false, bitmaps are decoded at their pixel size, without scaling for screen
        // density.
        options.inScaled = false;

        DisplayImageOptions.Builder displayOptionsBuilder = new DisplayImageOptions.Builder();
        displayOptionsBuilder.cacheInMemory(true);
        displayOptionsBuilder.cacheOnDisk(true);
        // 1800 ms fade-in whether the image comes from the network, the disk or the memory cache.
        displayOptionsBuilder.displayer(new FadeInBitmapDisplayer(1800, true, true, true));
        displayOptionsBuilder.considerExifParams(true);
        displayOptionsBuilder.decodingOptions(options);
        // The same square tile is shown while loading, for an empty uri and on failure. These
        // options are passed only for the hero image; the other cards use the loader's default
        // options.
        displayOptionsBuilder.showImageOnLoading(R.drawable.tile_default_square);
        displayOptionsBuilder.showImageForEmptyUri(R.drawable.tile_default_square);
        displayOptionsBuilder.showImageOnFail(R.drawable.tile_default_square);
        imageOptions = displayOptionsBuilder.build();

        // This placeholder value is overwritten below by the database lookup on the hero url.
        heroFavorited = true;

        // Set up the stored-status markers for every item on launch

        categoryFavorites = new ArrayList<>();
        bannerFavorites = new ArrayList<>();
        webFavorites = new ArrayList<>();

        // Mark the hero as stored if the database has an entry for it
        heroFavorited = (database.getObject(heroItem.getUrl()) != null);

        // For each entry in the categories, check if the database has an entry for it.
        // Do the same for the banners and the webs
        for (FrameItem item : categoryItems) {
            // An item counts as stored when getObject returns non-null for its url; the order
            // follows categoryItems, so index i of this list matches item i.
            categoryFavorites.add(database.getObject(item.getUrl()) != null);
        }

        for (FrameItem item : bannerItems) {
            bannerFavorites.add(database.getObject(item.getUrl()) != null);
        }

        for (FrameItem item : webItems) {
            webFavorites.add(database.getObject(item.getUrl()) != null);
        }

    }

    @Override
    public int getItemCount() {
        // Includes the hero and about cards, so it can differ from the summed sizes of the item
        // lists.
        return cardTypes.size();
    }

    // While offline, dims cards whose item is not stored
    public void applyFavoriteAlpha(Boolean favorited, View card) {
        // When a network is available the alpha is left as it is; offline, stored items stay fully
        // opaque and the others drop to 0.3.
        if (!appUtils.isNetworkConnected(context)) {
            if (favorited) {
                card.setAlpha(1f);
            } else {
                card.setAlpha(0.3f);

            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every position its own view type, so onCreateViewHolder
        // receives the position and looks up the card kind itself, and holders are never shared
        // between positions.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            // The preferences are read at each holder creation, so a purchase made since the last
            // creation turns premium on for the following binds.
            prefs = this.context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
            if (prefs.getBoolean("purchased", false) || prefs.getBoolean("monthlySubscribed", false) || prefs.getBoolean("sixMonthSubscribed", false)) {
                premium = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        RecyclerView.ViewHolder holder;
        // viewType is the position here (see getItemViewType), so this reads the card kind for
        // that position.
        switch (cardTypes.get(viewType)) {
            case 0:
                View itemView0 = LayoutInflater.from(parent.getContext()).inflate(R.layout.hero_card, parent, false);
                holder = new HeroCardHolder(itemView0);
                break;
            case 1:
                View itemView1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_cards, parent, false);
                holder = new CategoryCardHolder(itemView1);
                break;
            case 2:
                View itemView2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.banner_cards, parent, false);
                holder = new BannerCardHolder(itemView2);
                break;
            case 3:
                View itemView3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.about_cards, parent, false);
                holder = new AboutCardHolder(itemView3);
                break;
            case 4:
                View itemView4 = LayoutInflater.from(parent.getContext()).inflate(R.layout.web_cards, parent, false);
                holder = new WebCardHolder(itemView4);
                break;
            // Any card kind outside 0 to 4 gets no holder.
            default:
                return null;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, final int position) {
        View.OnClickListener clickListener;
        switch (cardTypes.get(position)) {
            case 0:
                HeroCardHolder heroHolder = (HeroCardHolder) rawHolder;
                // Only the hero image uses the custom options with the fade-in and the
                // placeholders.
                imageLoader.displayImage(heroItem.getImageUrl(), heroHolder.image, imageOptions);

                // On Lollipop and later a ripple drawable is set as the card's foreground for
                // touch feedback; a failure is logged and binding carries on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        heroHolder.card.setForeground(context.getResources().getDrawable(R.drawable.ripple));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Uses the single hero flag from the constructor.
                applyFavoriteAlpha(heroFavorited, heroHolder.card);
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String url = heroItem.getUrl();
                            String urlName = heroItem.getName();

                            // A url that already contains the prefix is used as is; otherwise it
                            // becomes prefix + "category/" + url + "/" + name. For url "nature"
                            // and name "Nature" that gives prefix + "category/nature/Nature".
                            if (!url.contains(deepLinkPrefix)) {
                                url = deepLinkPrefix + "category/" + url + "/" + urlName;
                            }

                            // The handler is built only for its constructor's effect; nothing
                            // keeps the instance.
                            new DeepLinkHandler(context, url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                heroHolder.card.setOnClickListener(clickListener);
                break;
            case 1:
                // Each of the two halves has its own try block, so a missing second item leaves
                // the first card bound.
                CategoryCardHolder catHolder = (CategoryCardHolder) rawHolder;

                try {
                    // For row r = itemPositions.get(position), the left card shows item 2r; for r
                    // = 2 that is item 4 and the right card item 5.
                    catHolder.favorites1.setText(categoryItems.get(itemPositions.get(position) * 2).getFrameCount() + " " + context.getString(R.string.frameNoSuffix));
                    catHolder.title1.setText(categoryItems.get(itemPositions.get(position) * 2).getName());
                    // The text area is hidden only when showText is the string "false"; any other
                    // value leaves it as the layout set it.
                    if (categoryItems.get(itemPositions.get(position) * 2).getShowText().equals("false"))
                        catHolder.textArea1.setVisibility(View.GONE);

                    imageLoader.displayImage(categoryItems.get(itemPositions.get(position) * 2).getImageUrl(), catHolder.image1);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            catHolder.card1.setForeground(context.getResources().getDrawable(R.drawable.ripple));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Either the activity's subscription state or the preference-based flag is
                    // enough to draw the golden border.
                    if (this.subscriptionState.getPremium() || premium) {
                        catHolder.textArea1.setBackground(context.getResources().getDrawable(R.drawable.goldenborder));
                    }

                    // Indexed with the same 2r as the item, which relies on categoryFavorites
                    // being parallel to categoryItems.
                    applyFavoriteAlpha(categoryFavorites.get(itemPositions.get(position) * 2), catHolder.card1);

                    catHolder.card1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The item is fetched again when clicked, using the position
                                // captured at bind time, so the list is read as it is at click
                                // time.
                                String url = categoryItems.get(itemPositions.get(position) * 2).getUrl();
                                String urlName = categoryItems.get(itemPositions.get(position) * 2).getName();

                                if (!url.contains(deepLinkPrefix)) {
                                    url = deepLinkPrefix + "category/" + url + "/" + urlName;
                                }

                                new DeepLinkHandler(context, url);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                    // Reached only if every step above succeeded; an exception skips this and the
                    // card keeps its layout visibility.
                    catHolder.card1.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The right card uses item 2r+1. With 5 category items, row 2 asks for index 5,
                // which throws IndexOutOfBoundsException; it is caught below, and card2 is not
                // bound or made visible.
                try {
                    catHolder.favorites2.setText(categoryItems.get(itemPositions.get(position) * 2 + 1).getFrameCount() + " " + context.getString(R.string.frameNoSuffix));
                    catHolder.title2.setText(categoryItems.get(itemPositions.get(position) * 2 + 1).getName());
                    if (categoryItems.get(itemPositions.get(position) * 2 + 1).getShowText().equals("false"))
                        catHolder.textArea2.setVisibility(View.GONE);

                    imageLoader.displayImage(categoryItems.get(itemPositions.get(position) * 2 + 1).getImageUrl(), catHolder.image2);

                    if (this.subscriptionState.getPremium() || premium) {
                        catHolder.textArea2.setBackground(context.getResources().getDrawable(R.drawable.goldenborder));
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            catHolder.card2.setForeground(context.getResources().getDrawable(R.drawable.ripple));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Same parallel-index rule as the left card, with 2r+1.
                    applyFavoriteAlpha(categoryFavorites.get(itemPositions.get(position) * 2 + 1), catHolder.card2);

                    catHolder.card2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                String url = categoryItems.get(itemPositions.get(position) * 2 + 1).getUrl();
                                String urlName = categoryItems.get(itemPositions.get(position) * 2 + 1).getName();

                                if (!url.contains(deepLinkPrefix)) {
                                    url = deepLinkPrefix + "category/" + url + "/" + urlName;
                                }

                                new DeepLinkHandler(context, url);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Only reached when the right item exists and bound without error.
                    catHolder.card2.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 2:
                BannerCardHolder bannerHolder = (BannerCardHolder) rawHolder;
                // Banner cards index bannerItems directly with itemPositions, with no try block,
                // so an index out of range here throws out of onBindViewHolder.
                bannerHolder.favorites.setText(bannerItems.get(itemPositions.get(position)).getFrameCount() + " " + context.getString(R.string.frameNoSuffix));
                bannerHolder.title.setText(bannerItems.get(itemPositions.get(position)).getName());
                if (bannerItems.get(itemPositions.get(position)).getShowText().equals("false"))
                    bannerHolder.textArea.setVisibility(View.GONE);

                imageLoader.displayImage(bannerItems.get(itemPositions.get(position)).getImageUrl(), bannerHolder.image);

                if (this.subscriptionState.getPremium() || premium) {
                    bannerHolder.textArea.setBackground(context.getResources().getDrawable(R.drawable.goldenborder));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        bannerHolder.card.setForeground(context.getResources().getDrawable(R.drawable.ripple));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The flag list is read at the same index as the item, so it has to match
                // bannerItems in length and order.
                applyFavoriteAlpha(bannerFavorites.get(itemPositions.get(position)), bannerHolder.card);

                bannerHolder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String url = bannerItems.get(itemPositions.get(position)).getUrl();
                            String urlName = bannerItems.get(itemPositions.get(position)).getName();

                            if (!url.contains(deepLinkPrefix)) {
                                url = deepLinkPrefix + "category/" + url + "/" + urlName;
                            }

                            new DeepLinkHandler(context, url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;

            case 3:
                AboutCardHolder aboutHolder = (AboutCardHolder) rawHolder;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        aboutHolder.card.setForeground(context.getResources().getDrawable(R.drawable.ripple));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                aboutHolder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The about card has no item; its link is always the prefix followed
                            // by "about".
                            new DeepLinkHandler(context, deepLinkPrefix + "about");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case 4:
                WebCardHolder webHolder = (WebCardHolder) rawHolder;

                String iconUrl;
                // Premium users get the item's premium image url; others get the regular one.
                if (subscriptionState.getPremium() || premium) {
                    iconUrl = webItems.get(itemPositions.get(position)).getPremiumImageUrl();
                } else {
                    iconUrl = webItems.get(itemPositions.get(position)).getImageUrl();
                }
                imageLoader.displayImage(iconUrl, webHolder.image);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        webHolder.card.setForeground(context.getResources().getDrawable(R.drawable.ripple));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                applyFavoriteAlpha(webFavorites.get(itemPositions.get(position)), webHolder.card);

                webHolder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String url = webItems.get(itemPositions.get(position)).getUrl();

                            // Unlike the other cards, no check for the prefix is made: the url is
                            // always appended after prefix + "openurl/".
                            String completeDeepLink = deepLinkPrefix + "openurl/" + url;
                            new DeepLinkHandler(context, completeDeepLink);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Holds the hero image and the card that gets the ripple, dimming and click listener; the
     * title and inner layout are looked up but not kept.
     */
    public static class HeroCardHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public CardView card;

        public HeroCardHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.hero_image);
            TextView heroTitle = (TextView) itemView.findViewById(R.id.herotext);
            card = (CardView) itemView.findViewById(R.id.hero_rel);
            LinearLayout heroLay = (LinearLayout) itemView.findViewById(R.id.hero_lin);
        }
    }

    /**
     * Holds a single card with image, title, frame-count text and a text area that binding can
     * hide or give a golden border.
     */
    public static class BannerCardHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView favorites;
        public CardView card;
        public ImageView image;
        public RelativeLayout textArea;

        public BannerCardHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.catimageView1);
            title = (TextView) itemView.findViewById(R.id.cattitletext1);
            favorites = (TextView) itemView.findViewById(R.id.catfavstext1);
            card = (CardView) itemView.findViewById(R.id.catview1);
            textArea = (RelativeLayout) itemView.findViewById(R.id.textArea);
        }
    }

    /**
     * Holds two side-by-side cards from one layout; suffix 1 is item 2r and suffix 2 is item 2r+1
     * of the row.
     */
    public static class CategoryCardHolder extends RecyclerView.ViewHolder {
        public TextView title1, title2;
        public TextView favorites1, favorites2;
        public CardView card1, card2;
        public ImageView image1, image2;
        public RelativeLayout textArea1, textArea2;

        public CategoryCardHolder(View itemView) {
            super(itemView);
            RelativeLayout catRel = (RelativeLayout) itemView.findViewById(R.id.catRelLayout);

            LinearLayout cardsContainer = (LinearLayout) itemView.findViewById(R.id.lin_cards_container);

            card1 = (CardView) itemView.findViewById(R.id.catview1);
            card2 = (CardView) itemView.findViewById(R.id.catview2);
            title1 = (TextView) itemView.findViewById(R.id.cattitletext1);
            title2 = (TextView) itemView.findViewById(R.id.cattitletext2);
            favorites1 = (TextView) itemView.findViewById(R.id.catfavstext1);
            favorites2 = (TextView) itemView.findViewById(R.id.catfavstext2);

            image1 = (ImageView) itemView.findViewById(R.id.catimageView1);
            image2 = (ImageView) itemView.findViewById(R.id.catimageView2);

            textArea1 = (RelativeLayout) itemView.findViewById(R.id.textArea1);
            textArea2 = (RelativeLayout) itemView.findViewById(R.id.textArea2);
        }
    }

    /**
     * Only the card is kept, because the about card binds no item data, just the ripple and the
     * about link.
     */
    public static class AboutCardHolder extends RecyclerView.ViewHolder {
        public CardView card;

        public AboutCardHolder(View itemView) {
            super(itemView);

            ImageView image = (ImageView) itemView.findViewById(R.id.catimageView1);
            TextView title = (TextView) itemView.findViewById(R.id.cattitletext1);
            TextView favorites = (TextView) itemView.findViewById(R.id.catfavstext1);
            card = (CardView) itemView.findViewById(R.id.catview1);
        }
    }

    /**
     * Keeps the image, which gets the premium or regular icon, and the card used for the dimming
     * and the openurl click.
     */
    public static class WebCardHolder extends RecyclerView.ViewHolder {
        public CardView card;
        public ImageView image;

        public WebCardHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.catimageView1);
            TextView title = (TextView) itemView.findViewById(R.id.cattitletext1);
            TextView favorites = (TextView) itemView.findViewById(R.id.catfavstext1);
            card = (CardView) itemView.findViewById(R.id.catview1);
        }
    }


}
