/*
 * Runs the general chat screen: it loads recent messages and the pinned message over REST, then
 * listens on a shared socket for new messages, typing notices, presence changes, chat clears and
 * pin changes, and removes those listeners again in onDestroyView. User actions come in through
 * the message list's callbacks and two popup menus, and each becomes a REST call: post, edit,
 * delete, pin, upload or accept an order. Many successful calls end by reloading the history, so
 * the list shows the server's copy. The fields replyingTo and currentPinnedMessage hold what the
 * reply bar and pinned bar show. Several options appear only when the stored user id is 1, and
 * photos and locations are posted as plain message text.
 */
package com.dordavo.dordavo78.ui.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.data.TokenStore;
import com.dordavo.dordavo78.network.ApiClient;
import com.dordavo.dordavo78.network.WebSocketManager;
import com.dordavo.dordavo78.network.model.ChatMessageDto;
import com.dordavo.dordavo78.network.model.ChatUploadResponse;
import com.dordavo.dordavo78.network.model.OrderDto;
import com.dordavo.dordavo78.network.model.PostChatMessageRequest;
import com.dordavo.dordavo78.network.model.PostPrivateMessageRequest;
import com.dordavo.dordavo78.network.model.PrivateChatMessageDto;
import com.dordavo.dordavo78.network.model.UserProfileResponse;
import com.dordavo.dordavo78.ui.orders.AddOrderActivity;
import com.dordavo.dordavo78.ui.pm.PrivateChatActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.socket.emitter.Emitter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Owns its views and socket listeners only between onViewCreated and onDestroyView; every REST
 * callback that touches a context or a Toast is reached asynchronously, which is why many of them
 * check isAdded() first.
 */
public class ChatFragment extends Fragment {

    /**
     * Message list; loadHistory replaces its items, while socket events and sendCustomMessage
     * append single items to it.
     */
    private RecyclerView recyclerView;
    /**
     * input is the compose field, whose text changes also drive the typing signal; searchInput
     * filters the adapter on every keystroke.
     */
    private EditText input, searchInput;
    /**
     * onlineBtn toggles the end drawer, and pinnedCloseBtn is made visible only for user id 1 in
     * showPinnedMessage.
     */
    private ImageButton sendBtn, attachBtn, onlineBtn, replyCloseBtn, pinnedCloseBtn;
    private ChatAdapter adapter;

    // --- Panels ---
    private View replyPreview, pinnedContainer;
    /**
     * typingIndicator is shown by the socket "typing" event and hidden again by
     * stopTypingRunnable.
     */
    private TextView replyPreviewName, replyPreviewText, pinnedText, onlineTitle, typingIndicator;
    /**
     * The drawer opens from the END edge and holds the user list shown by onlineRecycler.
     */
    private androidx.drawerlayout.widget.DrawerLayout drawerLayout;
    private RecyclerView onlineRecycler;
    /**
     * Set by showPinnedMessage and cleared by hidePinnedMessage; null means no pinned bar, so a
     * tap on the bar and unpinMessage both do nothing.
     */
    private ChatMessageDto currentPinnedMessage = null;

    // Location
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Its callback re-enters sendLocationMessage once either location permission is granted, so
     * the location request resumes after the system prompt.
     */
    private androidx.activity.result.ActivityResultLauncher<String[]> locationPermissionRequest;
    /**
     * Receives the picked content URI for a photo; a null URI (picker cancelled) is ignored.
     */
    private androidx.activity.result.ActivityResultLauncher<String> galleryLauncher;
    
    // Reply state
    private ChatMessageDto replyingTo = null;
    
    /**
     * Shared by the socket listeners to parse event payloads into ChatMessageDto or a raw
     * JsonObject.
     */
    private final Gson gson = new Gson();

    /**
     * Time of the last "typing" emit in epoch milliseconds; starting at 0 means the first
     * keystroke always emits.
     */
    private long lastTypingSent = 0;
    /**
     * Bound to the main looper so that stopTypingRunnable touches the view on the UI thread.
     */
    private final android.os.Handler typingHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Hides the typing line; each new "typing" event cancels and re-posts this 5000 ms later, so
     * the line disappears 5 seconds after the last notice.
     */
    private final Runnable stopTypingRunnable = () -> {
        if (typingIndicator != null) {
            typingIndicator.setVisibility(View.GONE);
        }
    };

    /** The listeners setupSocket adds besides onNewMessage, kept so that onDestroyView can remove them. */
    private Emitter.Listener onTyping, onUserStatusChanged, onChatCleared, onMessagePinned, onMessageUnpinned;

    /**
     * Registered for both the "message" and "chat-message" events, so a payload from either one is
     * handled the same way.
     */
    private final Emitter.Listener onNewMessage = args -> {
        // Socket callbacks may arrive after the fragment has lost its activity, and an event with
        // no arguments has no payload to parse.
        if (getActivity() == null || args.length == 0) return;
        // Socket events arrive off the main thread, so parsing and adapter changes run inside
        // runOnUiThread.
        getActivity().runOnUiThread(() -> {
            try {
                // The first argument is turned back into JSON text and mapped to a ChatMessageDto;
                // a parse error falls to the catch and is only logged.
                String dataStr = args[0].toString();
                ChatMessageDto msg = gson.fromJson(dataStr, ChatMessageDto.class);
                if (msg != null) {
                    adapter.addMessage(msg);
                    // Scrolls to the newly appended last item, index itemCount - 1.
                    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);

                    // Play sound if not me
                    if (msg.getUserId() != TokenStore.getUserId(getContext())) {
                        // A message whose text contains the localized order keyword picks the
                        // "orders" sound settings and any other picks "chat"; a null text always
                        // counts as chat.
                        boolean isOrder = msg.getText() != null && msg.getText().contains(getString(R.string.order_keyword));
                        playNotificationSound(isOrder ? "orders" : "chat");
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("Chat", "Error handling socket message", e);
            }
        });
    };

    /**
     * Inflates the full chat layout unattached; the views are looked up later in onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_full, container, false);
    }

    /**
     * Binds every view, wires the list adapter and the listeners, starts the first loads and the
     * socket, and registers both activity-result launchers.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Calls the base first, then binds the views below; the listeners set later depend on all
        // of these lookups.
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.chat_recycler);
        input = view.findViewById(R.id.chat_input);
        sendBtn = view.findViewById(R.id.chat_send_btn);
        attachBtn = view.findViewById(R.id.chat_attach_btn);

        // Reply Panel
        replyPreview = view.findViewById(R.id.chat_reply_preview);
        replyPreviewName = view.findViewById(R.id.chat_reply_preview_name);
        replyPreviewText = view.findViewById(R.id.chat_reply_preview_text);
        replyCloseBtn = view.findViewById(R.id.chat_reply_close);
        // Closing the reply bar drops replyingTo, so the next send goes out as a plain message.
        replyCloseBtn.setOnClickListener(v -> cancelReply());

        // Pinned Panel
        pinnedContainer = view.findViewById(R.id.chat_pinned_container);
        pinnedText = view.findViewById(R.id.chat_pinned_text);
        pinnedCloseBtn = view.findViewById(R.id.chat_pinned_close);
        // Tapping the pinned bar jumps to that message if it is in the loaded list;
        // scrollToMessage shows a toast otherwise.
        pinnedContainer.setOnClickListener(v -> {
            if (currentPinnedMessage != null) {
                scrollToMessage(currentPinnedMessage.getId());
            }
        });
        // Only reachable when the close button is visible, which showPinnedMessage allows for user
        // id 1 alone.
        pinnedCloseBtn.setOnClickListener(v -> unpinMessage());

        // Online/Search
        searchInput = view.findViewById(R.id.chat_search_input);
        onlineBtn = view.findViewById(R.id.chat_online_btn);
        onlineTitle = view.findViewById(R.id.online_title);
        drawerLayout = view.findViewById(R.id.chat_drawer_layout);
        onlineRecycler = view.findViewById(R.id.online_recycler);
        typingIndicator = view.findViewById(R.id.chat_typing_indicator);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Stacks items from the bottom, so a short history sits next to the input like a chat
        // rather than at the top.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        // Pass lambdas to adapter
        adapter = new ChatAdapter(
                this::onMessageClick,
                this::takeOrder,
                msg -> openPrivateChat(msg),
                this::scrollToMessage // Jump to the referenced message
        );
        // The adapter's four callbacks open the message menu, accept an order, open a private chat
        // and jump to a referenced message, so these flows start from the list rows.
        recyclerView.setAdapter(adapter);

        // Search Logic
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on each change, including a deletion that leaves the field empty.
                adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Drawer toggle
        onlineBtn.setOnClickListener(v -> {
            // Opening the drawer also refreshes the user list; closing it makes no request.
            if (drawerLayout.isDrawerOpen(androidx.core.view.GravityCompat.END)) {
                drawerLayout.closeDrawer(androidx.core.view.GravityCompat.END);
            } else {
                drawerLayout.openDrawer(androidx.core.view.GravityCompat.END);
                loadOnlineUsers();
            }
        });

        // History, pinned message and socket start together; their answers arrive in any order and
        // each updates its own part of the screen.
        loadHistory();
        loadPinnedMessage();
        setupSocket();

        // Location client for sendLocationMessage, tied to the hosting activity.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity());

        locationPermissionRequest = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    // Either permission is enough; a missing map entry counts as not granted
                    // because of the null checks.
                    Boolean fineLocationGranted = result.get(android.Manifest.permission.ACCESS_FINE_LOCATION);
                    Boolean coarseLocationGranted = result.get(android.Manifest.permission.ACCESS_COARSE_LOCATION);
                    if ((fineLocationGranted != null && fineLocationGranted) ||
                            (coarseLocationGranted != null && coarseLocationGranted)) {
                        // Re-enters sendLocationMessage, whose permission check now passes and
                        // which goes on to read the last known location.
                        sendLocationMessage();
                    }
                }
        );

        // Gallery launcher
        galleryLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    // A null URI from a cancelled picker uploads nothing.
                    if (uri != null) {
                        // The upload reads the chosen file in full and posts its returned URL as a
                        // chat message.
                        uploadImage(uri);
                    }
                }
        );

        sendBtn.setOnClickListener(v -> sendMessage());
        attachBtn.setOnClickListener(v -> showAttachMenu());

        // Sends the "typing" signal as the user writes, throttled by lastTypingSent.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                long now = System.currentTimeMillis();
                // For keystrokes at t, t+1500 and t+2500 ms the first emits, the second is skipped
                // (1500 is not over 2000) and the third emits, since 2500 > 2000.
                if (now - lastTypingSent > 2000) { // Send typing status at most every 2 seconds
                    lastTypingSent = now;
                    // No emit happens when getInstance yields null; the empty JsonObject carries
                    // no fields.
                    WebSocketManager wm = WebSocketManager.getInstance(getContext());
                    if (wm != null) {
                        wm.emit("typing", new JsonObject());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Builds the long-press menu for one message; which items appear depends on the sender and on
     * whether the stored user id is 1.
     */
    private void onMessageClick(ChatMessageDto msg, View view) {
        if (msg == null) return;
        // The menu is anchored to the tapped row view.
        PopupMenu popup = new PopupMenu(getContext(), view);
        popup.getMenu().add(0, 1, 0, getString(R.string.chat_menu_copy));
        popup.getMenu().add(0, 2, 0, getString(R.string.chat_menu_reply));

        long myId = TokenStore.getUserId(getContext());

        if (msg.getUserId() != myId) {
            // Private reply, like and dislike appear only on other people's messages, since
            // replying to or rating yourself is not offered.
            popup.getMenu().add(0, 3, 0, getString(R.string.chat_menu_reply_pm));
            popup.getMenu().add(0, 4, 0, getString(R.string.chat_menu_like));
            popup.getMenu().add(0, 5, 0, getString(R.string.chat_menu_dislike));
        }

        // My message or Admin
        if (myId == 1 || msg.getUserId() == myId) {
            // For user id 1 viewing their own message the menu holds copy, reply, delete and pin;
            // for another user viewing their own message it holds only copy, reply and delete.
            popup.getMenu().add(0, 6, 0, getString(R.string.chat_menu_delete));
        }

        // Admin: Pin
        if (myId == 1) {
            popup.getMenu().add(0, 7, 0, getString(R.string.chat_menu_pin));
        }

        popup.setOnMenuItemClickListener(item -> {
            // Item ids 1 to 7 match the add() calls above, so a new item needs a new id here and
            // there.
            switch (item.getItemId()) {
                case 1:
                    copyToClipboard(msg.getText());
                    break;
                case 2:
                    replyToMessage(msg);
                    break;
                case 3:
                    openPrivateChat(msg);
                    break;
                case 4:
                    addReaction(msg, "👍");
                    break;
                case 5:
                    addReaction(msg, "👎");
                    break;
                case 6:
                    deleteMessage(msg);
                    break;
                case 7:
                    pinMessage(msg);
                    break;
            }
            // Returning true marks the click as handled for every item.
            return true;
        });
        popup.show();
    }

    /**
     * Copies the raw message text under the clip label "chat_msg" and confirms with a toast.
     */
    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("chat_msg", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getContext(), R.string.chat_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Puts the bar into reply mode; sendMessage reads replyingTo to attach the parent id and reply
     * metadata.
     */
    private void replyToMessage(ChatMessageDto msg) {
        replyingTo = msg;
        replyPreview.setVisibility(View.VISIBLE);
        String nick = msg.getUserName();
        // A null or empty user name is shown as the localized default nickname.
        if (nick == null || nick.isEmpty()) nick = getString(R.string.chat_default_nickname);
        replyPreviewName.setText(nick);
        replyPreviewText.setText(msg.getText());
        // Focuses the input and asks for the soft keyboard, so the user can type the reply at
        // once.
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Leaves reply mode; sendMessage also calls this after taking the text, so each reply applies
     * to one send only.
     */
    private void cancelReply() {
        replyingTo = null;
        replyPreview.setVisibility(View.GONE);
    }

    /**
     * Opens the private dialog with the sender, passing this message as reply context under the
     * extras reply_to_id, reply_to_name and reply_to_text.
     */
    private void openPrivateChat(ChatMessageDto msg) {
        Intent intent = new Intent(getContext(), PrivateChatActivity.class);
        intent.putExtra("user_id", msg.getUserId());
        intent.putExtra("user_name", msg.getUserName());
        
        // Pass reply context
        intent.putExtra("reply_to_id", msg.getId());
        // Only reply_to_name gets the default nickname fallback; user_name is passed as it comes.
        intent.putExtra("reply_to_name", msg.getUserName() != null ? msg.getUserName() : getString(R.string.chat_default_nickname));
        intent.putExtra("reply_to_text", msg.getText());
        
        startActivity(intent);
    }

    /**
     * Adds a reaction by editing the message text itself: a space and the emoji are appended, so
     * "Hi" becomes "Hi 👍".
     */
    private void addReaction(ChatMessageDto msg, String emoji) {
        String newText = msg.getText() + " " + emoji;
        Map<String, String> body = new HashMap<>();
        body.put("text", newText);

        ApiClient.chat().updateChatMessage(msg.getId(), body).enqueue(new Callback<ChatMessageDto>() {
            @Override
            public void onResponse(Call<ChatMessageDto> call, Response<ChatMessageDto> response) {
                if (response.isSuccessful()) {
                    // Reloads the whole history so the edited text shows.
                    loadHistory();
                } else {
                    if (isAdded()) Toast.makeText(getContext(), R.string.chat_error_update, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ChatMessageDto> call, Throwable t) {
                if (isAdded()) Toast.makeText(getContext(), R.string.toast_network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Deletes on the server and, on success, reloads the history; a failed request changes nothing
     * and shows nothing.
     */
    private void deleteMessage(ChatMessageDto msg) {
        ApiClient.chat().deleteChatMessage(msg.getId()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    if (isAdded()) Toast.makeText(getContext(), R.string.chat_msg_deleted, Toast.LENGTH_SHORT).show();
                    // If the deleted message is the pinned one, the pinned bar is cleared locally
                    // without asking the server again.
                    if (currentPinnedMessage != null && currentPinnedMessage.getId() == msg.getId()) {
                        hidePinnedMessage();
                    }
                    loadHistory();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Pins on the server, then asks for the pinned message again instead of showing msg directly,
     * so the bar shows the server's copy.
     */
    private void pinMessage(ChatMessageDto msg) {
        ApiClient.chat().pinMessage(msg.getId()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    loadPinnedMessage();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Unpins the message currently shown in the bar and hides the bar only after the server
     * accepts.
     */
    private void unpinMessage() {
        if (currentPinnedMessage == null) return;
        ApiClient.chat().unpinMessage(currentPinnedMessage.getId()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    hidePinnedMessage();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Fetches the current pinned message: a success with a body shows it, any other answer hides
     * the bar, and a network failure leaves the bar as it was.
     */
    private void loadPinnedMessage() {
        ApiClient.chat().getPinnedMessage().enqueue(new Callback<ChatMessageDto>() {
            @Override
            public void onResponse(Call<ChatMessageDto> call, Response<ChatMessageDto> response) {
                if (response.isSuccessful() && response.body() != null) {
                    showPinnedMessage(response.body());
                } else {
                    hidePinnedMessage();
                }
            }

            @Override
            public void onFailure(Call<ChatMessageDto> call, Throwable t) {
            }
        });
    }

    /**
     * Stores the message and fills the bar; currentPinnedMessage is what the bar's click and
     * unpinMessage later use.
     */
    private void showPinnedMessage(ChatMessageDto msg) {
        currentPinnedMessage = msg;
        pinnedText.setText(msg.getText());
        pinnedContainer.setVisibility(View.VISIBLE);
        // The unpin button is visible only when the stored user id is 1 and hidden for every other
        // id.
        if (TokenStore.getUserId(getContext()) == 1) {
            pinnedCloseBtn.setVisibility(View.VISIBLE);
        } else {
            pinnedCloseBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the stored pin as well, so later bar taps and unpin calls do nothing until a new pin
     * is shown.
     */
    private void hidePinnedMessage() {
        currentPinnedMessage = null;
        pinnedContainer.setVisibility(View.GONE);
    }

    /**
     * Reads the picked file into memory, uploads it as multipart, and on success posts the
     * returned URL as a normal message through sendCustomMessage.
     */
    private void uploadImage(Uri uri) {
        try {
            // Looks up the display name of the content URI; "file.jpg" is used when the cursor is
            // empty or has no such column.
            android.database.Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
            String name = "file.jpg";
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (nameIndex != -1) {
                    name = cursor.getString(nameIndex);
                }
                cursor.close();
            }

            InputStream is = getContext().getContentResolver().openInputStream(uri);
            // Read the whole stream; available() may report less than the full size
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Copies in 8192-byte chunks until read returns -1, so the whole file ends up in
            // buffer whatever its size.
            byte[] chunk = new byte[8192];
            int read;
            while ((read = is.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            is.close();
            byte[] bytes = buffer.toByteArray();

            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), bytes);
            MultipartBody.Part body = MultipartBody.Part.createFormData("file", name, requestFile);

            Toast.makeText(getContext(), R.string.chat_uploading_photo, Toast.LENGTH_SHORT).show();
            ApiClient.chat().uploadFile(body).enqueue(new Callback<ChatUploadResponse>() {
                @Override
                public void onResponse(Call<ChatUploadResponse> call, Response<ChatUploadResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        String imageUrl = response.body().getUrl();
                        sendCustomMessage(imageUrl);
                    } else {
                        if (isAdded()) Toast.makeText(getContext(), R.string.chat_error_upload, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ChatUploadResponse> call, Throwable t) {
                    if (isAdded()) Toast.makeText(getContext(), R.string.toast_network_error, Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception e) {
            // Any exception while querying, opening or reading the file lands here; errors from
            // the request itself reach the callbacks instead.
            Toast.makeText(getContext(), R.string.chat_file_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the user list for the drawer and makes sure that user id 1 is listed when it can be
     * found.
     */
    private void loadOnlineUsers() {
        // Calls getUsers with the arguments 100 and 0; a failed or empty answer leaves users empty
        // instead of aborting.
        ApiClient.user().getUsers(100, 0).enqueue(new Callback<List<UserProfileResponse>>() {
            @Override
            public void onResponse(Call<List<UserProfileResponse>> call, Response<List<UserProfileResponse>> response) {
                List<UserProfileResponse> users = new ArrayList<>();
                if (response.isSuccessful() && response.body() != null) {
                    users.addAll(response.body());
                }

                // Checks whether id 1 is already in the list; if not, fetchAdminAndSetup tries to
                // add it from the current user's profile.
                boolean hasAdmin = false;
                for (UserProfileResponse u : users) {
                    if (u.getId() == 1) {
                        hasAdmin = true;
                        break;
                    }
                }
                
                if (!hasAdmin) {
                    fetchAdminAndSetup(users);
                } else {
                    setupOnlineAdapter(users);
                }
            }

            @Override
            public void onFailure(Call<List<UserProfileResponse>> call, Throwable t) {
                // A network failure still fills the drawer, starting from an empty list.
                fetchAdminAndSetup(new ArrayList<>());
            }
        });
    }

    /**
     * Adds the current user's profile at index 0 only when its id is 1; in every outcome
     * setupOnlineAdapter runs, so the drawer is always populated.
     */
    private void fetchAdminAndSetup(List<UserProfileResponse> users) {
        ApiClient.user().getMyProfile().enqueue(new Callback<UserProfileResponse>() {
            @Override
            public void onResponse(Call<UserProfileResponse> call, Response<UserProfileResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    UserProfileResponse my = response.body();
                    if (my.getId() == 1) {
                        users.add(0, my);
                    }
                }
                setupOnlineAdapter(users);
            }

            @Override
            public void onFailure(Call<UserProfileResponse> call, Throwable t) {
                setupOnlineAdapter(users);
            }
        });
    }

    /**
     * Builds a new adapter for the drawer each time; tapping a user closes the drawer and opens
     * the private chat with that user's id and name.
     */
    private void setupOnlineAdapter(List<UserProfileResponse> users) {
        // The answer can arrive after the user left the chat tab.
        if (!isAdded()) return;
        if (onlineTitle != null) {
            // The title shows the size of the list as passed in, including an id 1 entry added in
            // front.
            onlineTitle.setText(getString(R.string.chat_online_count, users.size()));
        }
        
        OnlineUsersAdapter onlineAdapter = new OnlineUsersAdapter(users, user -> {
            drawerLayout.closeDrawer(androidx.core.view.GravityCompat.END);
            Intent intent = new Intent(getContext(), PrivateChatActivity.class);
            intent.putExtra("user_id", user.getId());
            intent.putExtra("user_name", user.getName());
            startActivity(intent);
        });
        onlineRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        onlineRecycler.setAdapter(onlineAdapter);
    }

    /**
     * Jumps to a message by id and briefly highlights its row; getPositionById returns -1 when the
     * message is not among the loaded items.
     */
    private void scrollToMessage(long messageId) {
        int pos = adapter.getPositionById(messageId);
        if (pos != -1) {
            recyclerView.scrollToPosition(pos);
            // Visual feedback (light highlight)
            recyclerView.postDelayed(() -> {
                RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(pos);
                if (vh != null) {
                    vh.itemView.setBackgroundColor(Color.parseColor("#4DFFD700")); // Translucent gold
                    // Resets the background 1000 ms later, so the highlight lasts about one
                    // second.
                    vh.itemView.postDelayed(() -> vh.itemView.setBackgroundColor(Color.TRANSPARENT), 1000);
                }
            }, 200);
        } else {
            Toast.makeText(getContext(), R.string.chat_msg_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the trimmed input; a blank or whitespace-only text sends nothing and keeps the reply
     * state.
     */
    private void sendMessage() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) return;

        PostChatMessageRequest body = new PostChatMessageRequest(text);
        if (replyingTo != null) {
            // In reply mode the parent id is set and metadata carries the id, the name (default
            // nickname if null) and the text of the replied message.
            body.setParentId(replyingTo.getId());
            JsonObject meta = new JsonObject();
            meta.addProperty("reply_to_id", replyingTo.getId());
            meta.addProperty("reply_to_name", replyingTo.getUserName() != null ? replyingTo.getUserName() : getString(R.string.chat_default_nickname));
            meta.addProperty("reply_to_text", replyingTo.getText());
            body.setMetadata(meta);
        }

        // The input, reply bar and keyboard are cleared before the request, so the screen resets
        // at once, whatever the network result.
        input.setText("");
        cancelReply();
        hideKeyboard();

        ApiClient.chat().postMessage(body).enqueue(new Callback<ChatMessageDto>() {
            @Override
            public void onResponse(Call<ChatMessageDto> call, Response<ChatMessageDto> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Reloads the history after a successful post instead of adding the answer
                    // locally.
                    loadHistory(); // Explicitly refresh
                }
            }

            @Override
            public void onFailure(Call<ChatMessageDto> call, Throwable t) {
                if (isAdded()) Toast.makeText(getContext(), R.string.toast_network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The lint warning is suppressed because checkSelfPermission guards the getLastLocation call
     * below.
     */
    @SuppressLint("MissingPermission")
    private void sendLocationMessage() {
        // Checks only the coarse permission; if it is missing both permissions are requested and
        // the launcher's callback calls this method again.
        if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationPermissionRequest.launch(new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
            });
            return;
        }

        // Uses the last known location; a null location (none cached) sends nothing.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(requireActivity(), location -> {
                    if (location != null) {
                        // The format string receives latitude and longitude twice, in that order,
                        // so the message can show the same coordinates in two places.
                        String locMsg = getString(R.string.chat_location_msg, 
                                location.getLatitude(), location.getLongitude(),
                                location.getLatitude(), location.getLongitude());
                        sendCustomMessage(locMsg);
                    }
                });
    }

    /**
     * Posts text without reply data and appends the server's answer to the list locally, rather
     * than reloading the history.
     */
    private void sendCustomMessage(String text) {
        PostChatMessageRequest body = new PostChatMessageRequest(text);

        ApiClient.chat().postMessage(body).enqueue(new Callback<ChatMessageDto>() {
            @Override
            public void onResponse(Call<ChatMessageDto> call, Response<ChatMessageDto> response) {
                if (response.isSuccessful() && response.body() != null) {
                    adapter.addMessage(response.body());
                    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                }
            }

            @Override
            public void onFailure(Call<ChatMessageDto> call, Throwable t) {
            }
        });
    }

    /**
     * Accepts the order and, on success, marks its bot announcement as taken, messages the order's
     * author and reloads the history; a non-success answer shows nothing.
     */
    private void takeOrder(long orderId, ChatMessageDto originalMessage) {
        ApiClient.orders().acceptOrder(orderId).enqueue(new Callback<OrderDto>() {
            @Override
            public void onResponse(Call<OrderDto> call, Response<OrderDto> response) {
                // Once the user has left the chat there is no context for the strings below.
                if (response.isSuccessful() && isAdded()) {
                    Toast.makeText(getContext(), getString(R.string.chat_order_taken_toast, orderId), Toast.LENGTH_SHORT).show();
                    markBotMessageAsTaken(orderId);
                    // The accepted order from the response body supplies the author id and order
                    // id for the private message; a null body is ignored there.
                    sendSystemMessageToAuthor(response.body());
                    loadHistory();
                }
            }

            @Override
            public void onFailure(Call<OrderDto> call, Throwable t) {
                if (isAdded()) Toast.makeText(getContext(), R.string.toast_network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Offers order, photo and location attachments, plus clearing the chat for user id 1.
     */
    private void showAttachMenu() {
        PopupMenu popup = new PopupMenu(getContext(), attachBtn);
        popup.getMenu().add(0, 1, 0, getString(R.string.chat_attach_order));
        popup.getMenu().add(0, 2, 0, getString(R.string.chat_attach_photo));
        popup.getMenu().add(0, 3, 0, getString(R.string.chat_attach_location));

        if (TokenStore.getUserId(getContext()) == 1) {
            popup.getMenu().add(0, 4, 0, getString(R.string.chat_admin_clear));
        }

        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    startActivity(new Intent(getContext(), AddOrderActivity.class));
                    break;
                case 2:
                    // Opens the content picker for any image type; the result reaches
                    // galleryLauncher's callback.
                    galleryLauncher.launch("image/*");
                    break;
                case 3:
                    // May first trigger the permission prompt, and the send then resumes from the
                    // launcher callback.
                    sendLocationMessage();
                    break;
                case 4:
                    confirmClearChat();
                    break;
            }
            return true;
        });
        popup.show();
    }

    /**
     * Clearing is destructive, so it runs only after the positive button; the negative button just
     * dismisses the dialog.
     */
    private void confirmClearChat() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.chat_clear_title)
                .setMessage(R.string.chat_clear_confirm)
                .setPositiveButton(R.string.chat_clear_yes, (dialog, which) -> clearGeneralChat())
                .setNegativeButton(R.string.chat_clear_no, null)
                .show();
    }

    /**
     * Asks the server to clear the general chat; any non-success answer is reported with the
     * forbidden message.
     */
    private void clearGeneralChat() {
        ApiClient.chat().adminClearGeneralChat().enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    if (isAdded()) Toast.makeText(getContext(), R.string.chat_cleared, Toast.LENGTH_SHORT).show();
                    // Reloads the history after success.
                    loadHistory();
                } else {
                    if (isAdded()) Toast.makeText(getContext(), R.string.chat_error_forbidden, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (isAdded()) Toast.makeText(getContext(), R.string.toast_network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Plays the notification sound for type "chat" or "orders", using the keys
     * "notif_<type>_enabled" and "notif_sound_<type>" in the "notif_prefs" store.
     */
    private void playNotificationSound(String type) {
        if (getContext() == null) return;
        android.content.SharedPreferences prefs = getContext().getSharedPreferences("notif_prefs", Context.MODE_PRIVATE);

        // Sound is enabled unless the preference is set to false.
        boolean enabled = prefs.getBoolean("notif_" + type + "_enabled", true);
        if (!enabled) return;

        // With no stored URI the system default notification sound is used.
        String soundUriStr = prefs.getString("notif_sound_" + type, null);
        try {
            Uri soundUri;
            if (soundUriStr != null) {
                soundUri = Uri.parse(soundUriStr);
            } else {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            // A failure to resolve or play the ringtone is logged and not shown to the user.
            android.media.Ringtone r = RingtoneManager.getRingtone(getContext(), soundUri);
            r.play();
        } catch (Exception e) {
            android.util.Log.e("Chat", "Error playing sound", e);
        }
    }

    /**
     * Calls getDialogueHistory with the arguments 50 and 0 and replaces every item in the adapter;
     * a failure keeps the current list.
     */
    private void loadHistory() {
        ApiClient.chat().getDialogueHistory(50, 0).enqueue(new Callback<List<ChatMessageDto>>() {
            @Override
            public void onResponse(Call<List<ChatMessageDto>> call, Response<List<ChatMessageDto>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    adapter.setItems(response.body());
                    // The scroll is posted so that it runs after the list has taken the new items;
                    // an empty list is not scrolled.
                    recyclerView.post(() -> {
                        if (adapter.getItemCount() > 0) {
                            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<List<ChatMessageDto>> call, Throwable t) {
            }
        });
    }

    /**
     * Finds the chat message announcing this order and appends the localized taken keyword to it,
     * so others can see the order is gone.
     */
    private void markBotMessageAsTaken(long orderId) {
        // Read before the request, as the user may have left the chat when the answer arrives.
        String targetSnippet = getString(R.string.order_title_format, orderId);
        String takenKeyword = getString(R.string.order_taken_keyword);
        // Searches the same history page as loadHistory, so a message outside it is not marked.
        ApiClient.chat().getDialogueHistory(50, 0).enqueue(new Callback<List<ChatMessageDto>>() {
            @Override
            public void onResponse(Call<List<ChatMessageDto>> call, Response<List<ChatMessageDto>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    
                    for (ChatMessageDto msg : response.body()) {
                        // The first message containing the order's title and not yet the keyword
                        // is edited; the keyword check stops a second call from appending it
                        // twice.
                        if (msg.getText() != null && msg.getText().contains(targetSnippet) && !msg.getText().contains(takenKeyword)) {
                            // The keyword goes on a new paragraph: text T becomes T, a blank line,
                            // then the keyword.
                            String newText = msg.getText() + "\n\n" + takenKeyword;
                            ApiClient.chat().updateChatMessage(msg.getId(), new PostChatMessageRequest(newText)).enqueue(new Callback<ChatMessageDto>() {
                                @Override
                                public void onResponse(Call<ChatMessageDto> call, Response<ChatMessageDto> response) {
                                    if (response.isSuccessful()) {
                                        loadHistory();
                                    }
                                }

                                @Override
                                public void onFailure(Call<ChatMessageDto> call, Throwable t) {
                                }
                            });
                            // Stops after the first match, so at most one message is edited per
                            // call.
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<List<ChatMessageDto>> call, Throwable t) {
            }
        });
    }

    /**
     * Sends the order's author a private message with the order id and the current user's stored
     * phone number, then opens that dialog.
     */
    private void sendSystemMessageToAuthor(OrderDto order) {
        // Nothing is sent without an order or with author id 0.
        if (order == null || order.getAuthorId() == 0) return;
        String msg = getString(R.string.chat_system_pm_body, order.getId(), TokenStore.getUserPhone(getContext()));
        ApiClient.chat().postPrivateMessage(new PostPrivateMessageRequest(order.getAuthorId(), msg)).enqueue(new Callback<PrivateChatMessageDto>() {
            @Override
            public void onResponse(Call<PrivateChatMessageDto> call, Response<PrivateChatMessageDto> response) {
                // The message is sent either way; the dialog opens only while the chat is shown.
                if (response.isSuccessful() && isAdded()) {
                    Intent intent = new Intent(getContext(), PrivateChatActivity.class);
                    intent.putExtra("user_id", order.getAuthorId());
                    // The dialog title is built from the order id, not from the author's name.
                    intent.putExtra("user_name", getString(R.string.chat_order_author_title, order.getId()));
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Call<PrivateChatMessageDto> call, Throwable t) {
            }
        });
    }

    /**
     * Registers every socket listener, emits "read_all", then connects; each listener is stored in
     * a field so onDestroyView can pass the same reference to off().
     */
    private void setupSocket() {
        WebSocketManager wm = WebSocketManager.getInstance(getContext());
        
        wm.on("message", onNewMessage);
        wm.on("chat-message", onNewMessage);
        // Parses on the socket thread and updates the view on the UI thread; a payload without
        // "name" shows the default nickname.
        wm.on("typing", onTyping = args -> {
            if (getActivity() == null || args.length == 0) return;
            try {
                String dataStr = args[0].toString();
                JsonObject data = gson.fromJson(dataStr, JsonObject.class);
                String name = data.has("name") ? data.get("name").getAsString() : getString(R.string.chat_default_nickname);
                getActivity().runOnUiThread(() -> {
                    typingIndicator.setText(getString(R.string.chat_typing, name));
                    typingIndicator.setVisibility(View.VISIBLE);
                    // Restarts from transparent and fades in over 300 ms, so repeated notices
                    // visibly refresh the line.
                    typingIndicator.setAlpha(0f);
                    typingIndicator.animate().alpha(1f).setDuration(300).start();
                    // Cancels the pending hide before posting a new one, so only the latest
                    // notice's 5000 ms timer counts.
                    typingHandler.removeCallbacks(stopTypingRunnable);
                    typingHandler.postDelayed(stopTypingRunnable, 5000);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Any presence change reloads the full user list from the server.
        wm.on("user_status_changed", onUserStatusChanged = args -> {
             if (getActivity() != null) {
                 getActivity().runOnUiThread(() -> loadOnlineUsers());
             }
        });
        wm.on("chat_cleared", onChatCleared = args -> {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (adapter != null) {
                        // Empties the list locally without a request; the adapter null check
                        // covers events that come before it is built.
                        adapter.setItems(new ArrayList<>());
                        Toast.makeText(getContext(), R.string.chat_cleared_by_admin, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        wm.on("message_pinned", onMessagePinned = args -> {
            if (getActivity() != null) {
                // A pin event fetches the pinned message rather than reading it from the payload.
                getActivity().runOnUiThread(() -> loadPinnedMessage());
            }
        });
        // An unpin event hides the bar without checking which message was unpinned.
        wm.on("message_unpinned", onMessageUnpinned = args -> {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> hidePinnedMessage());
            }
        });

        wm.emit("read_all", new JsonObject());
        wm.connect();
    }

    /**
     * Hides the keyboard for whatever view currently holds focus in the activity; with no focused
     * view it does nothing.
     */
    private void hideKeyboard() {
        View view = getActivity() != null ? getActivity().getCurrentFocus() : null;
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Removes the seven socket registrations made in setupSocket, so no handler runs against views
     * that no longer exist.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each listener is a field, so the same reference given to on() can be given to off().
        WebSocketManager wm = WebSocketManager.getInstance(getContext());
        // onNewMessage was registered under two event names, so it is removed from both.
        wm.off("message", onNewMessage);
        wm.off("chat-message", onNewMessage);
        wm.off("typing", onTyping);
        wm.off("user_status_changed", onUserStatusChanged);
        wm.off("chat_cleared", onChatCleared);
        wm.off("message_pinned", onMessagePinned);
        wm.off("message_unpinned", onMessageUnpinned);
    }
}
