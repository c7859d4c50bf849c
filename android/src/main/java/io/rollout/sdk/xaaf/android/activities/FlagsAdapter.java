/*
 * Feeds a ListView with feature flags grouped into sections by the dotted prefix of each flag
 * name, with one header row before each section's flags. groupByNamespace builds the section map
 * from the repository and the current filter. getCount, getItem and getItemViewType each walk that
 * same map in its iteration order, so their row positions agree only while the map is unchanged
 * between calls. getView binds header rows to the section name and flag rows to a readable short
 * name, the shown value and whether an override applies. Tapping a flag's button opens a dialog
 * whose choice sets or clears an override through the setter and then redraws the list.
 */
package io.rollout.sdk.xaaf.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import io.rollout.sdk.xaaf.android.R;
import io.rollout.sdk.xaaf.context.Context;
import io.rollout.sdk.xaaf.flags.BaseVariant;
import io.rollout.sdk.xaaf.flags.FeatureFlagsRepository;
import io.rollout.sdk.xaaf.flags.FeatureFlagsSetter;
import io.rollout.sdk.xaaf.logging.Logging;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FlagsAdapter extends BaseAdapter {
    private static LayoutInflater inflater = null;
    private FeatureFlagsRepository flagsRepository;
    private FeatureFlagsSetter flagsSetter;
    private FlagsListActivity listActivity;
    /**
     * Maps a section name to its flag names. It is rebuilt whole on construction and on every
     * filter change, and never edited in place.
     */
    private Map<String, List<String>> sections;
    /**
     * An empty string means no filtering; otherwise it is matched case-insensitively against the
     * last segment of a flag name.
     */
    private String filter;

    public FlagsAdapter(FlagsListActivity activity,
                        FeatureFlagsRepository repository,
                        FeatureFlagsSetter setter) {
        listActivity = activity;
        flagsRepository = repository;
        flagsSetter = setter;
        filter = "";
        // groupByNamespace reads filter, so filter has to be set before this call.
        sections = groupByNamespace();
        inflater = (LayoutInflater) activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
    }

    public void filterAdapter(String filterExpression) {
        this.filter = filterExpression;
        sections = groupByNamespace();
        // The section map is replaced, so the list must be told to redraw every row.
        notifyDataSetChanged();
    }

    private Map<String, List<String>> groupByNamespace() {
        // Generate flag sections
        Map<String, List<String>> result = new HashMap<>();
        String[] keys = flagsRepository.getAllFlags().keySet().toArray(new String[0]);

        // Sorting first makes each section's list case-insensitively alphabetical. The order of
        // the sections comes from HashMap iteration, not from this sort.
        Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);

        for (String flagName : keys) {
            String[] splitFlagName = flagName.split("\\.");
            String namespace;

            // A name without a dot goes to "Default Namespace", and the filter is tested against
            // the whole name.
            if (splitFlagName.length <= 1) {
                if (filter.isEmpty() || flagName.toLowerCase().contains(filter.toLowerCase())) {
                    namespace = "Default Namespace";
                    if (!result.containsKey(namespace)) {
                        result.put(namespace, new ArrayList<>());
                    }

                    result.get(namespace).add(flagName);
                }
            } else {

                // For "app.ui.darkMode" the filter is tested against "darkMode" only, and the flag
                // lands in section "app.ui".
                if (filter.isEmpty() || splitFlagName[splitFlagName.length - 1].toLowerCase().contains(filter.toLowerCase())) {
                    namespace = TextUtils.join(".", Arrays.copyOfRange(splitFlagName, 0, splitFlagName.length - 1));
                    if (!result.containsKey(namespace)) {
                        result.put(namespace, new ArrayList<>());
                    }

                    result.get(namespace).add(flagName);
                }
            }
        }
        return result;
    }

    public int getCount() {
        int count = 0;

        for (List list : sections.values()) {
            // Each section adds one header row to its flags. For example, sections of 2 flags and
            // 1 flag give 5 rows.
            count += list.size() + 1;
        }
        return count;
    }

    public Object getItem(int position) {
        // Flattens every section as its header followed by its flags, so each call costs time in
        // proportion to the total row count.
        List baseItems = new ArrayList();

        for (String key : sections.keySet()) {
            baseItems.add(key);
            baseItems.addAll(sections.get(key));
        }

        return baseItems.get(position);
    }

    public int getItemViewType(int position) {
        boolean isSeparator = false;

        // Find where to cut the items
        int currentCount = 0;
        for (List list : sections.values()) {
            // A row is a header exactly when its position equals the start offset of a section.
            // With a first section of 2 flags, headers sit at positions 0 and 3.
            if (position == currentCount) {
                isSeparator = true;
                break;
            }
            currentCount += list.size() + 1;
        }

        if (isSeparator) {
            return 1;
        } else {
            return 0;
        }
    }

    public long getItemId(int position) {
        return position;
    }


    public static class BaseViewHolder {
        public TextView text;
    }

    public static class SeparatorViewHolder extends BaseViewHolder {
    }

    public static class FlagViewHolder extends BaseViewHolder {
        public Button button;
        public TextView subtext;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        BaseViewHolder holder = null;
        int viewType = getItemViewType(position);

        boolean needToInflate = false;

        // A recycled view is reused only when its holder matches the row type; a header view
        // offered for a flag row, or the other way round, is inflated fresh.
        if (view == null) {
            needToInflate = true;
        } else if (viewType == 0 && (view.getTag() != null && !(view.getTag() instanceof FlagViewHolder))) {
            needToInflate = true;
        } else if (viewType == 1 && (view.getTag() != null && !(view.getTag() instanceof SeparatorViewHolder))) {
            needToInflate = true;
        }

        if (needToInflate) {
            switch (viewType) {
                case 0:
                    holder = new FlagViewHolder();
                    view = inflater.inflate(R.layout.flag_row_layout, null);
                    ((FlagViewHolder) holder).text = view.findViewById(R.id.flagListText);
                    ((FlagViewHolder) holder).subtext = view.findViewById(R.id.flagListSubtext);
                    ((FlagViewHolder) holder).button = view.findViewById(R.id.flagValueButton);
                    break;
                case 1:
                    holder = new SeparatorViewHolder();
                    view = inflater.inflate(R.layout.flag_separator_layout, null);
                    holder.text = view.findViewById(R.id.textSeparator);
                    break;
                default:
                    break;
            }
            view.setTag(holder);
        } else {
            holder = (BaseViewHolder) view.getTag();
        }

        if (viewType == 0) {
            Object item = getItem(position);
            // On a flag row, getItem returns the flag's full name, which is the key for the
            // repository lookup.
            BaseVariant baseVariant = flagsRepository.getFeatureFlagByName((String) item);
            String flagName = baseVariant.getName();
            String subtext = "Original value";
            String buttonText = baseVariant.peek();

            // When an override exists, the button shows the override and the subtext shows the
            // value computed without it.
            if (flagsSetter.getOverrides().hasOverride(flagName)) {
                subtext = String.format("Overriding original value: %s", peekWithoutOverrides(baseVariant));
                buttonText = flagsSetter.getOverrides().getOverride(flagName);
            }

            String[] flagNameSplit = flagName.split("\\.");
            String shortFlagName = flagNameSplit.length <= 1 ? flagName : flagNameSplit[flagNameSplit.length - 1];

            // Split the camel case name into words, each followed by a space
            StringBuffer spacedName = new StringBuffer();
            // Splits before a capital that follows a lowercase letter, and before a capital that
            // starts a capitalised word. For example, "showNewUI" becomes "show", "New", "UI" and
            // "HTTPServer" becomes "HTTP", "Server".
            for (String word : shortFlagName.split("(?<!(^|[A-Z]))(?=[A-Z])|(?<!^)(?=[A-Z][a-z])")) {
                spacedName.append(word);
                spacedName.append(' ');
            }
            // Only the first character is upper-cased, and the trailing space stays. So
            // "showNewUI" displays as "Show New UI ".
            String displayName = spacedName.toString();
            ((FlagViewHolder) holder).text.setText(displayName.substring(0, 1).toUpperCase(Locale.getDefault()) + displayName.substring(1));
            ((FlagViewHolder) holder).subtext.setText(subtext);
            ((FlagViewHolder) holder).button.setText(buttonText);
            // A new listener is attached on every bind because rows are recycled and the button
            // must act on the flag now shown.
            FlagClickListener listener = new FlagClickListener(flagName, shortFlagName);
            ((FlagViewHolder) holder).button.setOnClickListener(listener);
        } else {
            Object item = getItem(position);
            holder.text.setText((String) item);
        }

        return view;
    }

    final class FlagClickListener implements View.OnClickListener {
        private String flagName;
        private String shortName;

        FlagClickListener(String flag, String shortFlagName) {
            shortName = shortFlagName;
            flagName = flag;
        }

        public final void onClick(View view) {
            BaseVariant baseVariant = flagsRepository.getFeatureFlagByName(flagName);
            // The flag may no longer be in the repository when tapped, and then no dialog is
            // shown.
            if (baseVariant == null) {
                return;
            } else {
                // Add reset option
                String[] baseOptions = baseVariant.getOptions();
                // The options are copied with one extra slot so "Reset" is always the last choice.
                // For example, ["on","off"] becomes ["on","off","Reset"].
                final String[] expandedOptions = Arrays.copyOf(baseOptions, baseOptions.length + 1);
                expandedOptions[expandedOptions.length - 1] = "Reset";

                AlertDialog.Builder builder = new AlertDialog.Builder(listActivity);
                builder.setTitle("Override value for: " + shortName);

                builder.setItems(expandedOptions, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Any index before the last sets that option as the override, and the last
                        // index clears it. With three entries, index 2 resets.
                        if (i < expandedOptions.length - 1)//update
                        {
                            String optionName = expandedOptions[i];
                            flagsSetter.getOverrides().setOverride(FlagClickListener.this.flagName, optionName);
                        } else
                        {
                            flagsSetter.getOverrides().clearOverride(FlagClickListener.this.flagName);
                        }
                        // Redraws so the button and subtext show the new override state.
                        notifyDataSetChanged();
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Calls BaseVariant's peek(Context, boolean, boolean) by reflection with a null context and
     * both flags false, to get the value shown as the original. It returns an empty string if the
     * lookup or the call throws, or if the result is not a String.
     */
    private static String peekWithoutOverrides(BaseVariant variant) {
        String result = "";
        try {
            Method m = BaseVariant.class.getDeclaredMethod("peek", Context.class, boolean.class, boolean.class);
            m.setAccessible(true);
            Object original = m.invoke(variant, null, false, false);
            m.setAccessible(false);

            if (original instanceof String) {
                result = (String) original;
            }
        } catch (Exception e) {
            Logging.getLogger().error("error while calling peekWithoutOverrides", e);
        }
        return result;
    }
}
