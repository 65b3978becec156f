/*
 * Shows a list of Price entries as RecyclerView rows, each with the price, its change from the
 * next entry in the list, and its date and time. onCreateViewHolder inflates a row through a
 * lazily created inflater, and the holder looks up its four text views once. onBindViewHolder then
 * fills those views for each position. The adapter reads the shared list but never changes it, and
 * a null list gives no rows. Both number formats are taken from the shared NumberFormats instance
 * when the adapter is built.
 */
package app.pricehistory;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import app.station.Price;

import app.core.NumberFormats;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class PriceHistoryAdapter extends RecyclerView.Adapter<PriceHistoryAdapter.PriceViewHolder> {
   private final Context context;
   private final List<Price> prices;
   private final NumberFormat priceFormat;
   private final DecimalFormat deltaFormat;
   private final Lazy<LayoutInflater> inflaterLazy;

   public PriceHistoryAdapter(Context context, List<Price> prices) {
      super();
      Intrinsics.checkNotNullParameter(context, "context");
      this.context = context;
      this.prices = prices;
      NumberFormats formatter = NumberFormats.instance;
      this.priceFormat = formatter.threeDecimals();
      this.deltaFormat = formatter.signedThreeDecimals();
      // The inflater is built from the adapter's context on first use, so construction does no
      // layout work; only onCreateViewHolder reads it.
      this.inflaterLazy = LazyKt.lazy(new Function0<LayoutInflater>() {
         @Override
         public final LayoutInflater invoke() {
            return LayoutInflater.from(PriceHistoryAdapter.this.context);
         }
      });
   }

   /**
    * Gives null when either price is missing, which makes the caller hide the delta; for example,
    * 1.759 and 1.749 give about 0.010.
    */
   private final Double computeDelta(Double recent, Double previous) {
      return recent != null && previous != null ? recent - previous : null;
   }

   private final LayoutInflater getInflater() {
      LayoutInflater value = this.inflaterLazy.getValue();
      Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
      return value;
   }

   @Override
   public int getItemCount() {
      List<Price> items = this.prices;
      // A null list counts as zero rows, so RecyclerView requests no bindings.
      return items != null ? items.size() : 0;
   }

   @Override
   public void onBindViewHolder(PriceViewHolder holder, int position) {
      Intrinsics.checkNotNullParameter(holder, "holder");
      List<Price> items = this.prices;
      if (items != null) {
         Price price = items.get(position);
         // If the list or the entry is null, the holder keeps whatever text it showed for its
         // previous row.
         if (price != null) {
            // The list is newest first, so the next entry is the previous price
            items = CollectionsKt.drop(this.prices, position + 1);
            Price older = CollectionsKt.firstOrNull(items);
            Double value = price.getValue();
            Double olderValue = older != null ? older.getValue() : null;
            Double delta = this.computeDelta(value, olderValue);
            holder.getValueView().setText(this.priceFormat.format(price.getValue()));
            if (delta != null) {
               double d = delta.doubleValue();
               holder.getDeltaView().setText(this.deltaFormat.format(d));
               // The icon follows the sign of the delta, and only an exact 0.0 counts as flat; for
               // example, -0.020 selects the down icon.
               int iconRes = d == 0.0 ? fr.sylelin.android.R.drawable.ic_price_flat : (d > 0.0 ? fr.sylelin.android.R.drawable.ic_price_up : fr.sylelin.android.R.drawable.ic_price_down);
               // The icon goes in the end slot, so it sits after the text in the current layout
               // direction.
               holder.getDeltaView().setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, iconRes, 0);
               // Holders are recycled, so a view hidden for an earlier row is made visible again.
               holder.getDeltaView().setVisibility(View.VISIBLE);
            } else {
               // INVISIBLE rather than GONE keeps the row's layout the same as rows that show
               // a delta.
               holder.getDeltaView().setVisibility(View.INVISIBLE);
            }

            // The date and the time go to separate views.
            holder.getDateView().setText(DateUtils.formatDateTime(this.context, price.getDate().getTime(), DateUtils.FORMAT_SHOW_DATE));
            holder.getTimeView().setText(DateUtils.formatDateTime(this.context, price.getDate().getTime(), DateUtils.FORMAT_SHOW_TIME));
            return;
         }
      }

   }

   @Override
   public PriceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      Intrinsics.checkNotNullParameter(parent, "parent");
      // The view is not attached here because RecyclerView adds it itself, but parent still
      // supplies its layout params.
      View inflated = this.getInflater().inflate(fr.sylelin.android.R.layout.list_item_price_history, parent, false);
      Intrinsics.checkNotNullExpressionValue(inflated, "inflate(...)");
      return new PriceViewHolder(inflated);
   }

   /**
    * Looks up each row's views once per inflated row, so rebinding a recycled row needs no
    * findViewById calls.
    */
   public final class PriceViewHolder extends RecyclerView.ViewHolder {
      private final TextView valueView;
      private final TextView deltaView;
      private final TextView dateView;
      private final TextView timeView;

      public PriceViewHolder(View view) {
         super(view);
         Intrinsics.checkNotNullParameter(view, "view");
         // Each lookup is checked for null and then cast to TextView, so a row layout without one
         // of these ids fails as soon as the holder is created.
         View found = view.findViewById(fr.sylelin.android.R.id.price_value);
         Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
         this.valueView = (TextView)found;
         found = view.findViewById(fr.sylelin.android.R.id.price_delta);
         Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
         this.deltaView = (TextView)found;
         found = view.findViewById(fr.sylelin.android.R.id.price_date);
         Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
         this.dateView = (TextView)found;
         found = view.findViewById(fr.sylelin.android.R.id.price_time);
         Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
         this.timeView = (TextView)found;
      }

      /**
       * These getters return the same views for the whole life of the holder, and onBindViewHolder
       * writes into them on every bind.
       */
      public final TextView getDateView() {
         return this.dateView;
      }

      public final TextView getDeltaView() {
         return this.deltaView;
      }

      public final TextView getValueView() {
         return this.valueView;
      }

      public final TextView getTimeView() {
         return this.timeView;
      }
   }
}
