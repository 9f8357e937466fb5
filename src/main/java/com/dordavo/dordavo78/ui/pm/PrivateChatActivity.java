/*
 * Shows a one-to-one conversation with the user whose id arrives in the launching intent. It loads
 * history over REST into a ChatAdapter and appends live messages pushed through the shared
 * WebSocketManager while the screen is resumed. Typed text, uploaded image URLs and location links
 * all go through sendCustomMessage, which attaches the pending reply target and reloads history on
 * success. The reply preview, the search-mode title swap and the overflow menu's dialog deletion
 * work on shared fields that onCreate sets up before any of their listeners can fire.
 */
package com.dordavo.dordavo78.ui.pm;

import android.Manifest;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.network.ApiClient;
import com.dordavo.dordavo78.network.WebSocketManager;
import com.dordavo.dordavo78.network.model.ChatMessageDto;
import com.dordavo.dordavo78.network.model.PostPrivateMessageRequest;
import com.dordavo.dordavo78.network.model.PrivateChatMessageDto;
import com.dordavo.dordavo78.ui.chat.ChatAdapter;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.socket.emitter.Emitter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrivateChatActivity extends AppCompatActivity {

    /**
     * Id of the other participant, read from the "user_id" extra. A value of -1 means the extra
     * was absent and closes the screen at once. Every history load, send, delete and socket filter
     * is keyed on it.
     */
    private long recipientId;
    private RecyclerView recycler;
    private ChatAdapter adapter;
    private EditText input;
    private SwipeRefreshLayout refresh;

    // Состояние ответа на сообщение
    private ChatMessageDto replyingTo = null;
    /**
     * Reply preview bar. replyToMessage and cancelReply always change its visibility together with
     * replyingTo, so the bar shows exactly while a reply target is pending once either has run.
     */
    private View replyPreview;
    private TextView replyPreviewName;
    private TextView replyPreviewText;

    // Поиск
    private boolean isSearchMode = false;
    /**
     * The title and searchInput occupy the same header slot; toggleSearch shows one and hides the
     * other, and isSearchMode records which is showing.
     */
    private TextView titleTv;
    private EditText searchInput;

    /**
     * Created in onCreate and used only to ask for the last known location when sending a location
     * message.
     */
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the activity reaches the started state. Either fine or coarse access is enough; a permission
     * missing from the result map comes back as null and counts as denied.
     */
    private final ActivityResultLauncher<String[]> locationPermissionRequest =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                Boolean fineLocationGranted = result.get(Manifest.permission.ACCESS_FINE_LOCATION);
                Boolean coarseLocationGranted = result.get(Manifest.permission.ACCESS_COARSE_LOCATION);
                boolean granted = (fineLocationGranted != null && fineLocationGranted) ||
                        (coarseLocationGranted != null && coarseLocationGranted);
                if (granted) {
                    sendLocationMessage();
                } else {
                    Toast.makeText(this, "Доступ к геопозиции отклонен", Toast.LENGTH_SHORT).show();
                }
            });

    /**
     * GetContent delivers null when the user backs out of the picker, so only a real Uri reaches
     * uploadImage.
     */
    private final ActivityResultLauncher<String> galleryLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) {
                    uploadImage(uri);
                }
            });

    /**
     * Reads the extras, finishes early without a recipient, wires every view and listener, builds
     * the adapter, starts the first history load, and finally applies a reply target passed in
     * through the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_chat);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // The default of -1 is the sentinel checked just below; with it the activity closes before
        // touching any view.
        recipientId = getIntent().getLongExtra("user_id", -1);
        String recipientName = getIntent().getStringExtra("user_name");

        if (recipientId == -1) {
            finish();
            return;
        }

        titleTv = findViewById(R.id.pchat_title);
        titleTv.setText(recipientName);

        // While search is open the back button only closes search; a second press closes the
        // screen.
        findViewById(R.id.pchat_back).setOnClickListener(v -> {
            if (isSearchMode) toggleSearch(false);
            else finish();
        });

        refresh = findViewById(R.id.pchat_refresh);
        recycler = findViewById(R.id.pchat_recycler);
        input = findViewById(R.id.pchat_input_text);
        View sendBtn = findViewById(R.id.pchat_send);

        // Ответ на сообщение
        replyPreview = findViewById(R.id.pchat_reply_preview);
        replyPreviewName = findViewById(R.id.pchat_reply_preview_name);
        replyPreviewText = findViewById(R.id.pchat_reply_preview_text);
        View replyCloseBtn = findViewById(R.id.pchat_reply_close);
        replyCloseBtn.setOnClickListener(v -> cancelReply());

        // Поиск
        View searchBtn = findViewById(R.id.pchat_search_btn);
        searchInput = findViewById(R.id.pchat_search_input);

        // Вложения
        View attachBtn = findViewById(R.id.pchat_attach);
        attachBtn.setOnClickListener(v -> showAttachMenu());

        // Кнопка "Ещё"
        View moreBtn = findViewById(R.id.pchat_more);
        moreBtn.setOnClickListener(this::showMoreMenu);

        searchBtn.setOnClickListener(v -> toggleSearch(!isSearchMode));

        // Each keystroke re-filters the adapter. The adapter is assigned further down in onCreate,
        // which finishes before the field can receive input.
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.filter(s.toString());
            }
            public void afterTextChanged(Editable s) {}
        });

        // The first callback gets a message and its view and opens a copy/reply popup; the last
        // gets a message id and scrolls to that message. The two middle callbacks are passed as
        // null.
        adapter = new ChatAdapter(
                (msg, v) -> {
                    PopupMenu popup = new PopupMenu(this, v);
                    popup.getMenu().add(0, 1, 0, "📋 Копировать");
                    popup.getMenu().add(0, 2, 0, "💬 Ответить");

                    popup.setOnMenuItemClickListener(item -> {
                        if (item.getItemId() == 1) {
                            android.content.ClipboardManager cb = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            // Copies the message text to the clipboard under the label "pm".
                            cb.setPrimaryClip(android.content.ClipData.newPlainText("pm", msg.getText()));
                            Toast.makeText(this, "Скопировано", Toast.LENGTH_SHORT).show();
                        } else if (item.getItemId() == 2) {
                            replyToMessage(msg);
                        }
                        return true;
                    });
                    popup.show();
                },
                null, null,
                id -> {
                    // getPositionById returns -1 for an id not in the list, and nothing happens
                    // then. Otherwise the list scrolls first and waits 200 ms so the row can be
                    // laid out; findViewHolderForAdapterPosition returns null for a row that is
                    // not bound, which skips the highlight. The found row is tinted and reset to
                    // transparent after 1000 ms.
                    int pos = adapter.getPositionById(id);
                    if (pos != -1) {
                        recycler.scrollToPosition(pos);
                        recycler.postDelayed(() -> {
                            RecyclerView.ViewHolder vh = recycler.findViewHolderForAdapterPosition(pos);
                            if (vh != null) {
                                vh.itemView.setBackgroundColor(Color.parseColor("#4DFFD700"));
                                vh.itemView.postDelayed(() -> vh.itemView.setBackgroundColor(Color.TRANSPARENT), 1000);
                            }
                        }, 200);
                    }
                }
        );
        adapter.setGeneralChat(false); // Личка — не общий чат
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation pinned to the bottom of the screen, the
        // way a chat reads.
        lm.setStackFromEnd(true);
        recycler.setLayoutManager(lm);
        recycler.setAdapter(adapter);

        refresh.setOnRefreshListener(this::loadHistory);
        sendBtn.setOnClickListener(v -> sendMessage());

        loadHistory();

        // Если передан ответ на сообщение - подставляем данные
        long replyId = getIntent().getLongExtra("reply_to_id", -1);
        // A caller can open the screen already replying. Only id, name and text are copied into a
        // fresh DTO, which is all replyToMessage and sendCustomMessage read from it.
        if (replyId != -1) {
            ChatMessageDto replyTarget = new ChatMessageDto();
            replyTarget.setId(replyId);
            replyTarget.setUserName(getIntent().getStringExtra("reply_to_name"));
            replyTarget.setText(getIntent().getStringExtra("reply_to_text"));
            replyToMessage(replyTarget);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached on resume and detached on pause, so live messages only reach
        // the screen while it is in the foreground.
        WebSocketManager.getInstance(this).on("private-message", onNewPrivateMessage);
        WebSocketManager.getInstance(this).connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // off must receive the same listener instance passed to on, which is why
        // onNewPrivateMessage is a single final field.
        WebSocketManager.getInstance(this).off("private-message", onNewPrivateMessage);
    }

    /**
     * Fetches history for recipientId with the fixed arguments 50 and 0 and replaces the adapter's
     * contents wholesale. Every callback path turns the refresh spinner off, including parse
     * failures, which are caught inside onResponse.
     */
    private void loadHistory() {
        refresh.setRefreshing(true);
        Call<JsonElement> call = ApiClient.chat().getPrivateHistory(recipientId, 50, 0);
        Log.d("DORDAVO", "Requesting PM history: " + call.request().url());
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                refresh.setRefreshing(false);
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        JsonObject root = response.body().getAsJsonObject();
                        JsonArray msgsArray = null;
                        // The list is accepted under "messages" or "data", with "messages" winning
                        // if both exist. With neither key the adapter keeps its current items.
                        if (root.has("messages")) msgsArray = root.getAsJsonArray("messages");
                        else if (root.has("data")) msgsArray = root.getAsJsonArray("data");

                        if (msgsArray != null) {
                            // The anonymous TypeToken subclass keeps the generic
                            // List<ChatMessageDto> type so Gson can build typed elements.
                            List<ChatMessageDto> msgs = new Gson().fromJson(msgsArray, new TypeToken<List<ChatMessageDto>>() {}.getType());
                            adapter.setItems(msgs);
                            if (adapter.getItemCount() > 0) {
                                // After a reload the view jumps to the newest message, index
                                // getItemCount() - 1; for 50 items that is position 49.
                                recycler.scrollToPosition(adapter.getItemCount() - 1);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("DORDAVO", "Parse error", e);
                        Toast.makeText(PrivateChatActivity.this, "Ошибка обработки данных", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String errorBody = "";
                    // Reading the error body can throw; the failure is swallowed so the toast
                    // still shows with an empty body in the log.
                    try { if (response.errorBody() != null) errorBody = response.errorBody().string(); } catch (Exception ignored) {}
                    Log.e("DORDAVO", "Server error 500: " + errorBody);
                    Toast.makeText(PrivateChatActivity.this, "Ошибка сервера (500). Попробуйте отправить сообщение.", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                refresh.setRefreshing(false);
                Toast.makeText(PrivateChatActivity.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stores the target for the next send and fills the preview. A null or empty sender name is
     * shown as the fallback label used again in sendCustomMessage. The input is then focused and
     * the soft keyboard requested; SHOW_IMPLICIT only asks and may be ignored by the system.
     */
    private void replyToMessage(ChatMessageDto msg) {
        replyingTo = msg;
        replyPreview.setVisibility(View.VISIBLE);
        String nick = msg.getUserName();
        if (nick == null || nick.isEmpty()) nick = "Собеседник";
        replyPreviewName.setText(nick);
        replyPreviewText.setText(msg.getText());

        input.requestFocus();
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(input, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Drops the pending target and hides the preview; sendCustomMessage calls this after building
     * each request.
     */
    private void cancelReply() {
        replyingTo = null;
        replyPreview.setVisibility(View.GONE);
    }

    /**
     * The "clear for me" item is always present; the "delete for everyone" item is added only when
     * TokenStore reports user id 1. Both items go through a confirmation dialog before any
     * request.
     */
    private void showMoreMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenu().add(0, 1, 0, "🗑️ Очистить у себя");

        // Админу — показываем кнопку глобального удаления
        long myUserId = com.dordavo.dordavo78.data.TokenStore.getUserId(this);
        if (myUserId == 1L) {
            popup.getMenu().add(0, 2, 0, "🔥 Удалить ДЛЯ ВСЕХ (Админ)");
        }

        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) confirmDeleteDialog(false);
            else if (item.getItemId() == 2) confirmDeleteDialog(true);
            return true;
        });
        popup.show();
    }

    /**
     * One dialog serves both delete modes; forEveryone picks the texts and which request runs. The
     * negative button has no listener and only dismisses.
     */
    private void confirmDeleteDialog(boolean forEveryone) {
        String title = forEveryone ? "ПОЛНОЕ УДАЛЕНИЕ" : "Удаление диалога";
        String msg = forEveryone ?
                "Вы уверены? Переписка будет удалена БЕЗВОЗВРАТНО у обоих участников!" :
                "Вы уверены, что хотите удалить переписку? У собеседника она останется.";

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(forEveryone ? "УДАЛИТЬ У ВСЕХ" : "Удалить", (d, w) -> {
                    if (forEveryone) deleteDialogAdmin();
                    else deleteDialog();
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * On success the screen closes; on an error status or network failure it stays open with a
     * toast.
     */
    private void deleteDialogAdmin() {
        ApiClient.chat().adminDeletePrivateDialog(recipientId).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(PrivateChatActivity.this, "Диалог удален у всех", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(PrivateChatActivity.this, "Ошибка админ-удаления", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(Call<Void> call, Throwable t) {
                Toast.makeText(PrivateChatActivity.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same flow as the admin variant but calls the one-sided delete endpoint.
     */
    private void deleteDialog() {
        ApiClient.chat().deletePrivateDialog(recipientId).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(PrivateChatActivity.this, "Диалог удален", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(PrivateChatActivity.this, "Ошибка удаления", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(Call<Void> call, Throwable t) {
                Toast.makeText(PrivateChatActivity.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opening search focuses the field and asks for the keyboard. Closing clears the field, which
     * also fires the watcher, resets the adapter filter to empty so every message shows again, and
     * hides the keyboard using the field's window token.
     */
    private void toggleSearch(boolean show) {
        isSearchMode = show;
        if (show) {
            titleTv.setVisibility(View.GONE);
            searchInput.setVisibility(View.VISIBLE);
            searchInput.requestFocus();
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(searchInput, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
        } else {
            titleTv.setVisibility(View.VISIBLE);
            searchInput.setVisibility(View.GONE);
            searchInput.setText("");
            adapter.filter("");
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    private void sendMessage() {
        // Trimming means whitespace-only input sends nothing; for example "  hi " is sent as "hi".
        String text = input.getText().toString().trim();
        if (text.isEmpty()) return;
        sendCustomMessage(text);
    }

    /**
     * Builds the request for recipientId. A pending reply is recorded twice: as parentId and as
     * metadata carrying the target's id, name (falling back to the label when null) and text. On
     * success the whole history is reloaded rather than inserting the returned message.
     */
    private void sendCustomMessage(String text) {
        PostPrivateMessageRequest body = new PostPrivateMessageRequest(recipientId, text);
        if (replyingTo != null) {
            body.setParentId(replyingTo.getId());
            JsonObject meta = new JsonObject();
            meta.addProperty("reply_to_id", replyingTo.getId());
            meta.addProperty("reply_to_name", replyingTo.getUserName() != null ? replyingTo.getUserName() : "Собеседник");
            meta.addProperty("reply_to_text", replyingTo.getText());
            body.setMetadata(meta);
        }

        // Input and reply state are reset before the request is sent, on every path that reaches
        // here, including image and location messages.
        input.setText("");
        cancelReply();

        ApiClient.chat().postPrivateMessage(body).enqueue(new Callback<PrivateChatMessageDto>() {
            @Override
            public void onResponse(Call<PrivateChatMessageDto> call, Response<PrivateChatMessageDto> response) {
                if (response.isSuccessful()) {
                    loadHistory();
                } else {
                    Toast.makeText(PrivateChatActivity.this, "Ошибка отправки", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<PrivateChatMessageDto> call, Throwable t) {
                Toast.makeText(PrivateChatActivity.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Photo opens the system content picker for images; location first requests permissions and
     * only sends once the launcher's callback reports a grant.
     */
    private void showAttachMenu() {
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.pchat_attach));
        popup.getMenu().add(0, 1, 0, "📷 Фотография");
        popup.getMenu().add(0, 2, 0, "📍 Моя локация");
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) {
                galleryLauncher.launch("image/*");
            } else if (item.getItemId() == 2) {
                locationPermissionRequest.launch(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION});
            }
            return true;
        });
        popup.show();
    }

    /**
     * Falls back to "file.jpg" when the provider reports no display name.
     */
    private void uploadImage(Uri uri) {
        // Reads the provider's display name, copies the whole stream into memory, uploads it as a
        // multipart part named "file", and posts the returned URL as a message. Any exception in
        // the local steps ends in the single "file not found" toast.
        try {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            String name = "file.jpg";
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex returns -1 when the provider has no display-name column, leaving
                // the fallback name.
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex != -1) name = cursor.getString(nameIndex);
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }

            InputStream is = getContentResolver().openInputStream(uri);
            // Читаем поток целиком: available() не гарантирует полный размер
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The stream is drained in chunks of up to 8192 bytes until read returns -1; a
            // 20000-byte file typically arrives as 8192, 8192 and 3616 bytes.
            byte[] chunk = new byte[8192];
            int read;
            try {
                while ((read = is.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
            } finally {
                // The stream is closed even when a read fails; the exception still reaches the
                // outer catch.
                is.close();
            }
            byte[] bytes = buffer.toByteArray();

            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), bytes);
            MultipartBody.Part body = MultipartBody.Part.createFormData("file", name, requestFile);

            Toast.makeText(this, "Загрузка фото...", Toast.LENGTH_SHORT).show();
            ApiClient.chat().uploadFile(body).enqueue(new Callback<com.dordavo.dordavo78.network.model.ChatUploadResponse>() {
                @Override
                public void onResponse(Call<com.dordavo.dordavo78.network.model.ChatUploadResponse> call, Response<com.dordavo.dordavo78.network.model.ChatUploadResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        // The uploaded file's URL becomes the text of an ordinary message, so a
                        // pending reply target is attached to it as well.
                        sendCustomMessage(response.body().getUrl());
                    } else {
                        Toast.makeText(PrivateChatActivity.this, "Ошибка загрузки", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(Call<com.dordavo.dordavo78.network.model.ChatUploadResponse> call, Throwable t) {
                    Toast.makeText(PrivateChatActivity.this, "Ошибка: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception e) {
            Toast.makeText(this, "Файл не найден", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * getLastLocation returns a cached fix and yields null when none is available, which shows a
     * toast. A fix becomes a map link carrying latitude and longitude both as query parameters and
     * in a fragment with zoom 17. A SecurityException from a revoked permission is caught here.
     */
    private void sendLocationMessage() {
        try {
            fusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
                if (location != null) {
                    String locStr = "https://www.openstreetmap.org/?mlat=" + location.getLatitude() + "&mlon=" + location.getLongitude() + "#map=17/" + location.getLatitude() + "/" + location.getLongitude();
                    sendCustomMessage(locStr);
                } else {
                    Toast.makeText(PrivateChatActivity.this, "Не удалось определить местоположение", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (SecurityException e) {
            Toast.makeText(PrivateChatActivity.this, "Нет разрешений на локацию", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Socket events arrive off the main thread, so parsing and adapter changes run on the UI
     * thread. A message is kept only when its sender id equals recipientId or it is flagged as
     * mine; malformed payloads are only logged.
     */
    private final Emitter.Listener onNewPrivateMessage = args -> {
        if (args.length > 0) {
            runOnUiThread(() -> {
                try {
                    String json = args[0].toString();
                    ChatMessageDto msg = new Gson().fromJson(json, ChatMessageDto.class);
                    if (msg != null) {
                        // Проверяем, что сообщение относится к текущему диалогу
                        // Либо от собеседника, либо от меня (если прилетело через сокет)
                        if (msg.getUserId() == recipientId || msg.isMine()) {
                            adapter.addMessage(msg);
                            // Each accepted message is appended and the list scrolls smoothly to
                            // the new last row.
                            recycler.smoothScrollToPosition(adapter.getItemCount() - 1);
                        }
                    }
                } catch (Exception e) {
                    Log.e("DORDAVO", "Socket error", e);
                }
            });
        }
    };
}
