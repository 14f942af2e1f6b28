/*
 * Builds the app's modal dialogs on top of AlertDialog and the Ui helpers: chatting with an
 * unsaved number, a searchable chat and contact picker, scheduling a reminder message, picking a
 * colour, Do Not Disturb, quick replies and a small badge. Results go back through small callback
 * interfaces instead of return values, because each dialog finishes later, on a button tap.
 * Dialogs that check their input replace the positive button's click handler inside
 * setOnShowListener, so bad input shows an error and the dialog stays open. The picker and the
 * scheduler load chats from WebHost asynchronously, and schedule reuses both pickTarget and
 * normalizePhone.
 */
package app.veil.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Holds static helpers only; the private constructor stops anyone creating an instance.
 */
final class Dialogs {
    private Dialogs() {}

    /** Keep only the digits of a phone number (7 to 15 digits, no + or leading 00). */
    static String normalizePhone(String input) {
        // A null input gives null, the same result as an invalid number, so callers only need one
        // check.
        if (input == null) return null;
        // Drops every non-digit, including a leading "+". For example "00 971 50 123 4567" becomes
        // "00971501234567", then "971501234567" once the 00 is removed, which is 12 digits and is
        // returned.
        String digits = input.replaceAll("[^0-9]", "");
        if (digits.startsWith("00")) digits = digits.substring(2);
        // The length check runs after the 00 is removed, so a 00 prefix doesn't count toward the 7
        // to 15 digits.
        return digits.length() < 7 || digits.length() > 15 ? null : digits;
    }

    /** Open a number in a chat without saving it to a contact. */
    static void newChat(android.app.Activity from, String prefillPhone, ChatTarget target) {
        // Passes a null message, so the message field starts empty.
        newChat(from, prefillPhone, null, target);
    }

    static void newChat(android.app.Activity from, String prefillPhone, String prefillText, ChatTarget target) {
        android.widget.LinearLayout body = Ui.dialogBody(from);
        android.widget.EditText number = Ui.field(from, "Number, e.g. +971 50 123 4567", android.text.InputType.TYPE_CLASS_PHONE);
        if (prefillPhone != null) number.setText(prefillPhone);
        android.widget.EditText text = Ui.multiline(from, "Message (optional)");
        if (prefillText != null) text.setText(prefillText);
        body.addView(number, Ui.fill());
        body.addView(text, Ui.fill());
        body.addView(Ui.dialogNote(from, "Include the country code. Uses WhatsApp's own click-to-chat link — the number isn't saved to your contacts.", number));
        AlertDialog dialog = Ui.dialog(from, "Chat with a number")
                .setView(body).setPositiveButton("Open chat", null).setNegativeButton("Cancel", null).create();
        // The button exists only once the dialog is shown. Setting its listener here replaces
        // AlertDialog's automatic dismiss, so an invalid number shows an error and the dialog
        // stays open.
        dialog.setOnShowListener(d -> dialog.getButton(android.app.Dialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String phone = normalizePhone(number.getText().toString());
            if (phone == null) {
                number.setError("Enter the full number with country code");
                return;
            }
            dialog.dismiss();
            // The callback gets bare digits with no "+" and a trimmed message, which may be an
            // empty string but is never null.
            target.open(phone, text.getText().toString().trim());
        }));
        dialog.show();
    }

    /** Strips diacritics and lowercases, for accent- and case-insensitive search. */
    private static String fold(String s) {
        // A null input folds to "". NFD splits an accented letter into its base letter plus a
        // combining mark, and the \p{M} pass removes the marks, so "José" becomes "jose".
        String d = java.text.Normalizer.normalize(s == null ? "" : s, java.text.Normalizer.Form.NFD);
        // Locale.ROOT keeps the lowercasing the same whatever the device language is.
        return d.replaceAll("\\p{M}", "").toLowerCase(java.util.Locale.ROOT);
    }

    /** Searchable picker of the loaded chats and contacts. */
    static void pickTarget(android.app.Activity from, String accountId, TargetPick done) {
        // Uses the default title and no close callback.
        pickTarget(from, accountId, "Choose a chat or contact", done, null);
    }

    /** onClosed runs when the picker goes away without a choice. */
    static void pickTarget(android.app.Activity from, String accountId, String title, TargetPick done, Runnable onClosed) {
        // Wraps onClosed so every no-choice path can call close without a null check.
        Runnable close = () -> { if (onClosed != null) onClosed.run(); };
        Accounts.Account acc = Accounts.find(from, accountId);
        // Falls back to the active account when accountId matches no saved account.
        WebHost.get(from, acc != null ? acc : Accounts.active(from)).targets(array -> {
            if (from.isFinishing() || from.isDestroyed()) {   // the screen may be gone by the time chats arrive
                close.run();
                return;
            }
            java.util.List<Target> all = new java.util.ArrayList<>();
            for (int i = 0; i < array.length(); ++i) {
                org.json.JSONObject object = array.optJSONObject(i);
                // Skips entries that have no id or no name, so every Target in the list has both.
                if (object == null || object.optString("id").isEmpty() || object.optString("name").isEmpty()) continue;
                all.add(Target.from(object));
            }
            if (all.isEmpty()) {
                // With nothing to list, an explanation is shown instead. Dismissing it runs close,
                // so the caller still learns that nothing was chosen.
                Ui.dialog(from, title)
                        .setMessage("Your chats haven't loaded yet. Open Veil with this WhatsApp number signed in, wait until the chat list shows, then try again. Or type a number instead.")
                        .setPositiveButton("OK", null).setOnDismissListener(di -> close.run()).show();
                return;
            }
            android.widget.LinearLayout body = Ui.dialogBody(from);
            android.widget.EditText search = Ui.field(from, "Search chats and contacts", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            body.addView(search, Ui.fill());
            // The adapter reads shown, the filtered copy; all stays whole so each search filters
            // from the full list.
            java.util.List<Target> shown = new java.util.ArrayList<>(all);
            android.widget.BaseAdapter adapter = new android.widget.BaseAdapter() {
                public int getCount() { return shown.size(); }
                public Object getItem(int position) { return shown.get(position); }
                public long getItemId(int position) { return position; }
                public android.view.View getView(int position, android.view.View row, android.view.ViewGroup parent) {
                    // Reuses a recycled row when it is one of these LinearLayouts. Child 0 holds
                    // the name and child 1 holds the detail line.
                    android.widget.LinearLayout line = row instanceof android.widget.LinearLayout ? (android.widget.LinearLayout) row : null;
                    if (line == null) {
                        line = Ui.vbox(from);
                        line.setPadding(0, Ui.dp(from, 10), 0, Ui.dp(from, 10));
                        line.addView(Ui.text(from, "", 16, Ui.fg(from), false));
                        line.addView(Ui.text(from, "", 13, Ui.fg2(from), false));
                    }
                    Target t = shown.get(position);
                    ((android.widget.TextView) line.getChildAt(0)).setText(t.name);
                    ((android.widget.TextView) line.getChildAt(1)).setText(t.detail());
                    return line;
                }
            };
            android.widget.ListView list = new android.widget.ListView(from);
            list.setDivider(null);
            list.setAdapter(adapter);
            // Full width, and half the screen height, so the list scrolls inside the dialog.
            body.addView(list, new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, (int) (from.getResources().getDisplayMetrics().heightPixels * 0.5f)));
            search.addTextChangedListener(new android.text.TextWatcher() {
                public void afterTextChanged(android.text.Editable e) {
                    // A row matches on its folded name, or on the typed digits found in its phone.
                    // Typing "+971" gives the digits "971", which match phone "971501234567".
                    // Typing "50" has only 2 digits, so phones are not searched. An empty query
                    // shows every row.
                    String q = fold(e.toString().trim());
                    String num = e.toString().replaceAll("[^0-9]", "");
                    shown.clear();
                    for (Target t : all) {
                        if (q.isEmpty() || fold(t.name).contains(q) || (num.length() >= 3 && t.phone.contains(num))) shown.add(t);
                    }
                    adapter.notifyDataSetChanged();
                }
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {}
            });
            // A one-element array because the lambdas need an effectively final variable. It tells
            // a real choice apart from cancel, back or a tap outside.
            boolean[] picked = {false};
            // The neutral button reports null, meaning type a number. It sets the flag first, so
            // the dismiss that AlertDialog does for it doesn't also run onClosed.
            AlertDialog dialog = Ui.dialog(from, title)
                    .setView(body).setNeutralButton("Type a number", (d, w) -> { picked[0] = true; done.picked(null); })
                    .setNegativeButton("Cancel", null).create();
            // Runs close only when no choice was made, so done and onClosed never both fire for
            // one picker.
            dialog.setOnDismissListener(d -> { if (!picked[0]) close.run(); });
            list.setOnItemClickListener((parent, view, pos, id) -> {
                // Set before dismiss so the dismiss listener sees the choice and skips close.
                picked[0] = true;
                dialog.dismiss();
                done.picked(shown.get(pos));
            });
            dialog.show();
        });
    }

    /** One chat or contact, as shown in the searchable picker. */
    static final class Target {
        final String id, name, phone;
        final boolean group, chat;
        Target(String id, String name, String phone, boolean group, boolean chat) {
            // A null phone is stored as "", so detail() and the phone search never meet null.
            this.id = id; this.name = name; this.phone = phone == null ? "" : phone;
            this.group = group; this.chat = chat;
        }
        static Target from(org.json.JSONObject o) {
            return new Target(o.optString("id"), o.optString("name"), o.optString("phone"),
                    o.optBoolean("group"), o.optBoolean("chat"));
        }
        String detail() {
            if (group) return "Group";
            // For example phone "971501234567" on a chat gives "+971501234567 · Chat". A group
            // always shows just "Group", whether or not it has a phone.
            return (phone.isEmpty() ? "" : "+" + phone + " · ") + (chat ? "Chat" : "Contact");
        }
    }

    interface TargetPick { void picked(Target target); }   // null = type a number instead

    /** Schedule or edit a text message to a chat or a typed number, at a chosen time. */
    static void schedule(android.app.Activity from, Scheduled.Item existing, Runnable onChange) {
        // Editing keeps the item's own account; a new message uses the active account.
        String account = existing != null ? existing.account : Accounts.active(from).id;
        // An existing item with a chatId is preselected as a chat target. One without a chatId was
        // sent to a typed number, so it starts with no target.
        Target[] picked = {existing != null && !existing.chatId.isEmpty()
                ? new Target(existing.chatId, existing.label, existing.phone, existing.group, true)
                : null};

        android.widget.LinearLayout body = Ui.dialogBody(from);
        android.widget.Button who = Ui.button(from, "", false, null);
        android.widget.EditText number = Ui.field(from, "…or a number with country code", android.text.InputType.TYPE_CLASS_PHONE);
        android.widget.EditText name = Ui.field(from, "Name (only you see it)", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        android.widget.EditText text = Ui.multiline(from, "Message");
        if (existing != null) {
            if (existing.chatId.isEmpty()) {
                number.setText("+" + existing.phone);
                // The name is filled in only if the label isn't the default "+phone" that saving
                // builds when no name is given.
                if (!existing.label.equals("+" + existing.phone)) name.setText(existing.label);
            }
            text.setText(existing.text);
        }
        boolean[] resolved = {false};   // the open chat, not a choice the user made
        // Updates the recipient button and shows the number and name fields only while no target
        // is chosen. A target found from the open chat gets a generic label when name blurring is
        // on, unless MainActivity is showing everything.
        Runnable refreshWho = () -> {
            boolean have = picked[0] != null;
            boolean hideName = have && resolved[0]
                    && Prefs.get(from).isBlurring("names")
                    && !(from instanceof MainActivity && ((MainActivity) from).showingAll());
            String label = !have ? ""
                    : hideName ? L.t(picked[0].group ? "the open group" : "the open chat")
                    : picked[0].group ? L.f("{} (group)", picked[0].name) : picked[0].name;
            who.setText(have ? L.f("To: {}  ·  change", label) : "Choose a chat or contact");
            number.setVisibility(have ? android.view.View.GONE : android.view.View.VISIBLE);
            name.setVisibility(have ? android.view.View.GONE : android.view.View.VISIBLE);
        };
        refreshWho.run();
        // A new pick clears resolved so the real name shows. A null pick ("Type a number") clears
        // the target, shows the fields and moves focus to the number.
        who.setOnClickListener(v -> pickTarget(from, account, target -> {
            picked[0] = target;
            resolved[0] = false;
            refreshWho.run();
            if (target == null) number.requestFocus();
        }));

        Calendar cal = Calendar.getInstance();
        // A saved time still in the future is kept. Otherwise the default is the next whole hour:
        // 14:37 plus one hour is 15:37, and setting the minutes to zero gives 15:00.
        if (existing != null && existing.fireAt > System.currentTimeMillis()) {
            cal.setTimeInMillis(existing.fireAt);
        } else {
            cal.add(Calendar.HOUR_OF_DAY, 1);
            cal.set(Calendar.MINUTE, 0);
        }
        // Seconds and milliseconds are zeroed so the time matches the minute shown on the button.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Runnable refreshTime;
        android.widget.Button when = Ui.button(from, "", false, null);
        refreshTime = () -> when.setText(L.f("Remind me {}",
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(cal.getTime())));
        refreshTime.run();
        // Picks a date first, then opens the time picker. cal.set(y, m, day) keeps the hour and
        // minute already set, and the month is zero-based, like Calendar's.
        when.setOnClickListener(v -> Ui.veil(new DatePickerDialog(from, (dp, y, m, day) -> {
            cal.set(y, m, day);
            // Shown at once, so a cancelled time picker leaves no unseen date behind.
            refreshTime.run();
            // The time picker starts at the current hour and minute and follows the device's
            // 24-hour setting.
            Ui.veil(new TimePickerDialog(from, (tp, hh, mm) -> {
                cal.set(Calendar.HOUR_OF_DAY, hh);
                cal.set(Calendar.MINUTE, mm);
                refreshTime.run();
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(from))).show();
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))).show());

        body.addView(who, Ui.margins(Ui.fill(), 0, Ui.dp(from, 4), 0, Ui.dp(from, 4)));
        body.addView(number, Ui.fill());
        body.addView(name, Ui.fill());
        body.addView(text, Ui.fill());
        body.addView(when, Ui.margins(Ui.fill(), 0, Ui.dp(from, 12), 0, 0));
        String timing = L.t("At that time Veil reminds you; tap the reminder and the chat opens with your message typed in — you press Send. Veil never sends on its own.");
        // Adds the lateness note only when exact timing isn't allowed.
        if (!Scheduled.exactAllowed(from)) {
            timing += L.t(" (Android may deliver the reminder a few minutes late — turn on On-time reminders in Veil E2 Settings › Background.)");
        }
        body.addView(Ui.dialogNote(from, timing, text));

        AlertDialog dialog = Ui.dialog(from, existing != null ? "Edit scheduled message" : "Schedule a message")
                .setView(body).setPositiveButton(existing != null ? "Save" : "Schedule", null)
                .setNegativeButton("Cancel", null).create();
        // Checks the recipient, then the message, then the time. Each failure returns early and
        // leaves the dialog open with an error.
        dialog.setOnShowListener(d -> dialog.getButton(android.app.Dialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            Scheduled.Item fresh = new Scheduled.Item();
            if (picked[0] != null) {
                fresh.chatId = picked[0].id;
                fresh.phone = picked[0].phone;
                fresh.label = picked[0].name;
                fresh.group = picked[0].group;
            } else {
                String phone = normalizePhone(number.getText().toString());
                if (phone == null) {
                    number.setError("Choose a chat, or enter the full number with country code");
                    return;
                }
                fresh.phone = phone;
                // An empty name becomes "+phone", the form that the edit path checks when it fills
                // the name field.
                fresh.label = name.getText().toString().trim().isEmpty() ? "+" + phone : name.getText().toString().trim();
            }
            String message = text.getText().toString().trim();
            if (message.isEmpty()) {
                text.setError("Write the message");
                return;
            }
            // The time must be more than 30 seconds ahead. For example, at 15:00:00 a time of
            // 15:00:20 is rejected.
            if (cal.getTimeInMillis() <= System.currentTimeMillis() + 30000) {
                L.toast(from, "Pick a time in the future", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            fresh.text = message;
            fresh.fireAt = cal.getTimeInMillis();
            fresh.account = account;
            // An edit removes the old item by id and adds a new one, rather than changing the old
            // item in place.
            if (existing != null) Scheduled.remove(from, existing.id);
            Scheduled.add(from, fresh);
            dialog.dismiss();
            L.toast(from, existing != null ? "Saved" : "Scheduled", android.widget.Toast.LENGTH_SHORT).show();
            if (onChange != null) onChange.run();
        }));
        // When editing, keep the saved recipient; otherwise try the chat open in this account first.
        Accounts.Account openAcc = existing == null ? Accounts.find(from, account) : null;
        // Editing, or an account that can't be found, shows the dialog at once without looking up
        // the open chat.
        if (openAcc == null) { dialog.show(); return; }
        boolean[] showed = {false};
        // The guard makes sure the dialog is shown at most once, whether the lookup or the timeout
        // comes first. It also does nothing once the activity is closing.
        Runnable showOnce = () -> {
            if (showed[0] || from.isFinishing() || from.isDestroyed()) return;
            showed[0] = true;
            // Update the recipient label with what the lookup found.
            refreshWho.run();
            dialog.show();
        };
        WebHost.get(from, openAcc).activeTarget(target -> {
            if (showed[0]) return;            // the timeout has won
            // Fills the recipient only if none is set and the lookup returned an id. resolved
            // marks it for the blurred label.
            if (target != null && picked[0] == null && !target.optString("id").isEmpty()) {
                picked[0] = Target.from(target);
                resolved[0] = true;
            }
            showOnce.run();
        });
        // Shows the dialog after 600 ms even if the lookup hasn't answered. A later answer is then
        // ignored by the check in the lookup callback.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(showOnce, 600);
    }

    /**
     * Receives bare digits with no "+" and a trimmed message that may be empty.
     */
    interface ChatTarget { void open(String phone, String prefilledText); }

    /** Pick a colour by hex, with a swatch grid as one-tap options. */
    static void color(android.app.Activity from, String title, String current, ColorPick picked) {
        android.widget.LinearLayout body = Ui.dialogBody(from);
        android.widget.EditText hex = Ui.field(from, "#RRGGBB", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Starts from the current colour if Themes.parse accepts it, and otherwise from a default
        // colour.
        hex.setText(Themes.parse(current) != null ? current : "#00A884");

        android.widget.GridLayout swatches = new android.widget.GridLayout(from);
        // Six columns of 40dp circles (radius half the size) with 5dp margins on each side.
        swatches.setColumnCount(6);
        int size = Ui.dp(from, 40), gap = Ui.dp(from, 5);
        for (String value : Themes.SWATCHES) {
            android.view.View swatch = new android.view.View(from);
            swatch.setBackground(Ui.rounded(Themes.parse(value), size / 2f));
            // The hex value doubles as the swatch's accessibility label.
            swatch.setContentDescription(value);
            // A tap only copies the value into the field, so Use still checks it through
            // Themes.parse.
            swatch.setOnClickListener(v -> hex.setText(value));
            android.widget.GridLayout.LayoutParams params = new android.widget.GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(gap, gap, gap, gap);
            swatches.addView(swatch, params);
        }
        android.widget.LinearLayout.LayoutParams centered = Ui.wrap();
        centered.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        body.addView(swatches, centered);
        body.addView(hex, Ui.margins(Ui.fill(), 0, Ui.dp(from, 8), 0, 0));

        AlertDialog dialog = Ui.dialog(from, title)
                .setView(body)
                .setPositiveButton("Use", null)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(android.app.Dialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            Integer color = Themes.parse(hex.getText().toString());
            if (color == null) {
                hex.setError("Use a colour like #1E5A34");
                return;
            }
            dialog.dismiss();
            // Returns the colour as formatted by Themes.hex, not the raw text the user typed.
            picked.picked(Themes.hex(color));
        }));
        dialog.show();
    }

    interface ColorPick { void picked(String hex); }

    /** Turn on Do Not Disturb for a chosen duration. */
    static void dnd(android.app.Activity from) {
        Ui.choose(from, "Do Not Disturb", Dnd.CHOICES, -1, which -> {
            // The chosen index is turned into minutes by Dnd.minutesFor and applied at once, then
            // the toast confirms it.
            Dnd.set(from, Dnd.minutesFor(which));
            L.toast(from, "Do Not Disturb is on — WhatsApp is disconnected on this phone",
                    android.widget.Toast.LENGTH_SHORT).show();
        });
    }

    /** Pick a saved quick reply, or edit the list. */
    static void quickReplies(android.app.Activity from, TextPick picked, Runnable manage) {
        java.util.List<String> replies = Prefs.get(from).quickReplies();
        // With no saved replies, this offers the manage screen instead of an empty list.
        if (replies.isEmpty()) {
            Ui.dialog(from, "Quick replies")
                    .setMessage("You have no quick replies yet.")
                    .setPositiveButton("Add some", (d, w) -> manage.run())
                    .setNegativeButton("Close", null).show();
            return;
        }
        // Tapping a row passes the reply at that index; the dialog closes itself on a list tap.
        Ui.dialog(from, "Quick replies")
                .setItems(replies.toArray(new String[0]), (d, which) -> picked.picked(replies.get(which)))
                .setNeutralButton("Edit…", (d, w) -> manage.run())
                .setNegativeButton("Cancel", null).show();
    }

    interface TextPick { void picked(String text); }

    /** A small pill-shaped label in the brand colour. */
    static android.widget.TextView badge(android.app.Activity from, String label) {
        // White bold 12sp text, padded 8dp by 2dp, on a brand-coloured background with 10dp
        // rounded corners.
        android.widget.TextView badge = Ui.text(from, label, 12, android.graphics.Color.WHITE, true);
        badge.setBackground(Ui.rounded(Ui.brand(from), Ui.dp(from, 10)));
        badge.setPadding(Ui.dp(from, 8), Ui.dp(from, 2), Ui.dp(from, 8), Ui.dp(from, 2));
        return badge;
    }
}
