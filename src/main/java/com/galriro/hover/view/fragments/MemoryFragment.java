/*
 * Displays the device's storage usage and offers to format it. Each onResume shows a loading
 * dialog and requests memory figures through RetrofitInstance. The response fills in the used and
 * free sizes, a two-slice ring chart and the free percentage, then reveals those views. The format
 * view asks for confirmation and calls formatHover; on success it tells the hosting
 * MemorySettingActivity to clear its items. setFormatEnabled enables the format view only for a
 * positive count.
 */
package com.galriro.hover.view.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.dialog.ConfirmDialog;
import com.galriro.core.network.response.MemoryResponseBody;
import com.galriro.core.network.response.NoneResponseBody;
import com.galriro.core.network.utils.RetrofitInstance;
import com.galriro.core.util.Logger;
import com.galriro.hover.MemorySettingActivity;
import com.galriro.hover.R;
import com.galriro.hover.view.AbstractBaseFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MemoryFragment
extends AbstractBaseFragment
implements View.OnClickListener {
    private static final String TAG = MemoryFragment.class.getSimpleName();
    /**
     * These views are looked up in onCreateView; the network callbacks and setFormatEnabled rely
     * on them having been set.
     */
    private TextView freeText;
    private View formatButton;
    private TextView occupyText;
    private TextView percentageText;
    private PieChart pieChart;

    /**
     * The request is asynchronous, so the callbacks update the views whenever the response
     * arrives, possibly well after onResume returned.
     */
    private void loadMemoryInfo() {
        RetrofitInstance.getHoverMemory().enqueue(new Callback<MemoryResponseBody>(){

            @Override
            public void onResponse(Call<MemoryResponseBody> call, Response<MemoryResponseBody> response) {
                MemoryResponseBody memoryResponseBody = response.body();
                // With no body the loading dialog stays up and the memory views are not shown.
                if (memoryResponseBody != null) {
                    Logger.debug(TAG, "onResponse: " + memoryResponseBody.toString());
                    MemoryFragment.this.dismissLoadingDialog();
                    MemoryFragment.this.showMemoryViews();
                    long occupySpace = memoryResponseBody.getOccupySpace();
                    long freeSpace = memoryResponseBody.getFreeSpace();
                    // The used share is an integer percent, truncated. For example, 3 GB occupied
                    // of 8 GB gives 300 / 8 = 37, so the chart gets 37 and 63 and the text shows
                    // 63%.
                    int usedPercent = (int)(100 * occupySpace / memoryResponseBody.getTotalSpace());
                    DecimalFormat decimalFormat = new DecimalFormat("0.0");
                    // Bytes are divided by 1024 three times and shown with one decimal, so
                    // 3758096384 bytes becomes 3.5GB.
                    occupyText.setText(decimalFormat.format((double)occupySpace / 1024.0 / 1024.0 / 1024.0) + "GB");
                    freeText.setText(decimalFormat.format((double)freeSpace / 1024.0 / 1024.0 / 1024.0) + "GB");
                    ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
                    // The two entries always sum to 100: the first is the used share and the
                    // second the free share, coloured in that order below.
                    entries.add(new PieEntry(usedPercent, ""));
                    entries.add(new PieEntry(100 - usedPercent, ""));
                    PieDataSet pieDataSet = new PieDataSet(entries, "");
                    // Zero selection shift and zero slice space keep the two slices as one
                    // unbroken ring.
                    pieDataSet.setSelectionShift(0.0f);
                    pieDataSet.setSliceSpace(0.0f);
                    ArrayList<Integer> colors = new ArrayList<Integer>();
                    colors.add(Color.parseColor("#FFFFF400"));
                    colors.add(Color.parseColor("#FFBBBBBB"));
                    pieDataSet.setColors(colors);
                    PieData pieData = new PieData(pieDataSet);
                    // Slice values are hidden; the free percentage is shown in percentageText
                    // instead.
                    pieData.setDrawValues(false);
                    pieData.setValueTextColor(Color.BLUE);
                    pieData.setValueTextSize(12.0f);
                    pieData.setValueTypeface(Typeface.DEFAULT);
                    pieData.setValueFormatter(new PercentFormatter());
                    pieChart.setData(pieData);
                    pieChart.invalidate();
                    percentageText.setText(100 - usedPercent + "%");
                }
            }

            @Override
            public void onFailure(Call<MemoryResponseBody> call, Throwable throwable) {
                // On failure the memory views stay hidden and only a toast is shown.
                MemoryFragment.this.dismissLoadingDialog();
                MemoryFragment.this.showToast(R.string.setting_operation_fail);
            }
        });
    }

    /**
     * Configures the ring once per view creation; loadMemoryInfo supplies the data later.
     */
    private void setupChart() {
        this.pieChart.setDrawHoleEnabled(true);
        // A 75 percent hole with a transparent colour turns the pie into a ring.
        this.pieChart.setHoleRadius(75.0f);
        this.pieChart.setTransparentCircleRadius(64.0f);
        this.pieChart.setHoleColor(Color.parseColor("#00000000"));
        this.pieChart.setUsePercentValues(false);
        this.pieChart.setDrawCenterText(false);
        this.pieChart.setCenterTextSize(38.0f);
        this.pieChart.setCenterTextColor(Color.WHITE);
        // The start angle is fixed and touch rotation is disabled, so the slices stay in place.
        this.pieChart.setRotationAngle(-90.0f);
        this.pieChart.setRotationEnabled(false);
        this.pieChart.setUsePercentValues(true);
        this.pieChart.setDrawEntryLabels(false);
        this.pieChart.setEntryLabelColor(Color.BLACK);
        this.pieChart.setEntryLabelTypeface(Typeface.DEFAULT);
        this.pieChart.setEntryLabelTextSize(12.0f);
        Legend legend = this.pieChart.getLegend();
        // The legend is disabled, which is why the entries carry empty labels.
        legend.setEnabled(false);
        legend.setPosition(Legend.LegendPosition.PIECHART_CENTER);
        legend.setForm(Legend.LegendForm.LINE);
        legend.setXEntrySpace(0.0f);
        legend.setYEntrySpace(0.0f);
        legend.setTextColor(Color.parseColor("#66FFFFFF"));
        legend.setTextSize(1.0f);
        // The chart animates on both axes for 1000 ms each when set up.
        this.pieChart.animateXY(1000, 1000);
    }

    private void showMemoryViews() {
        // These views are made visible only once memory data has arrived.
        this.formatButton.setVisibility(View.VISIBLE);
        this.occupyText.setVisibility(View.VISIBLE);
        this.freeText.setVisibility(View.VISIBLE);
        this.percentageText.setVisibility(View.VISIBLE);
        this.pieChart.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only the format view registers this listener, so every click here is a format request.
        // Null labels leave the button text to AlertHelper.
        new AlertHelper().showConfirmDialog(this.getActivity(), this.getString(R.string.setting_format_hover_confirm), null, null, new ConfirmDialog.ConfirmListener(){

            @Override
            public void onConfirm() {
                RetrofitInstance.formatHover().enqueue(new Callback<NoneResponseBody>(){

                    @Override
                    public void onResponse(Call<NoneResponseBody> call, Response<NoneResponseBody> response) {
                        // A completed call with a non-2xx status still counts as failure.
                        if (!response.isSuccessful()) {
                            MemoryFragment.this.showToast(R.string.setting_operation_fail);
                            return;
                        }
                        // After the success toast, the host activity is told to clear its items;
                        // the cast requires this fragment to be hosted by MemorySettingActivity.
                        MemoryFragment.this.showToast(R.string.setting_operation_suc);
                        ((MemorySettingActivity)MemoryFragment.this.getActivity()).clearItems();
                    }

                    @Override
                    public void onFailure(Call<NoneResponseBody> call, Throwable throwable) {
                        MemoryFragment.this.showToast(R.string.setting_operation_fail);
                    }
                });
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.setting_memory_memory, viewGroup, false);
        this.formatButton = view.findViewById(R.id.setting_memory_format_memory);
        this.occupyText = (TextView)view.findViewById(R.id.setting_memory_occupy_GB);
        this.freeText = (TextView)view.findViewById(R.id.setting_memory_free_GB);
        this.percentageText = (TextView)view.findViewById(R.id.setting_memory_percentage);
        this.pieChart = (PieChart)view.findViewById(R.id.pie_chat);
        this.formatButton.setOnClickListener(this);
        // The chart is configured before any data arrives, so loadMemoryInfo only supplies
        // entries.
        this.setupChart();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loading dialog is dismissed when a response body arrives or the request fails.
        this.showLoadingDialog();
        this.loadMemoryInfo();
    }

    public void setFormatEnabled(int count) {
        // A zero or negative count disables formatting. formatButton is assigned only in
        // onCreateView, so this must not be called before the view exists.
        this.formatButton.setEnabled(count > 0);
    }

}
