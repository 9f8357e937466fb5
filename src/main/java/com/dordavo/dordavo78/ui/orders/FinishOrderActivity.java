/*
 * Lets a user close an order and notify the people involved. The order id comes from the launching
 * intent, and two independent requests then fill in the author's requisites, the transfer amount
 * and a default final cost. The finish button completes the order on the server. Only after that
 * succeeds does the screen post a notice to the order author and a report to user 1, and it closes
 * with RESULT_OK once the report call returns, whether it worked or not. The author id and title
 * from the order lookup are read later, when those messages are built.
 */
package com.dordavo.dordavo78.ui.orders;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.network.ApiClient;
import com.dordavo.dordavo78.network.model.OrderDto;
import com.dordavo.dordavo78.network.model.OrdersListResponse;
import com.dordavo.dordavo78.network.model.PostPrivateMessageRequest;
import com.dordavo.dordavo78.network.model.PrivateChatMessageDto;
import com.dordavo.dordavo78.network.model.UserProfileResponse;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FinishOrderActivity extends AppCompatActivity {

    /**
     * Intent extra key holding the order id as a long; a missing extra yields -1, which makes
     * onCreate finish immediately.
     */
    public static final String EXTRA_ORDER_ID = "order_id";
    
    private long orderId;

    private TextInputEditText etFinalCost, etComment;
    private TextView tvAuthorRequisites;
    private TextView tvBidAmount;
    private View cardBidInfo;
    private RatingBar ratingBar;
    private View btnFinish, btnAddPhoto;

    private String orderTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_order);

        // -1 is the default for a missing extra; returning here keeps the screen from building its
        // UI and sending requests for order -1.
        orderId = getIntent().getLongExtra(EXTRA_ORDER_ID, -1);
        if (orderId == -1) {
            finish();
            return;
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        etFinalCost = findViewById(R.id.et_final_cost);
        etComment = findViewById(R.id.et_comment);
        tvAuthorRequisites = findViewById(R.id.tv_author_requisites);
        tvBidAmount = findViewById(R.id.tv_bid_amount);
        cardBidInfo = findViewById(R.id.card_bid_info);
        ratingBar = findViewById(R.id.rating_bar);
        btnFinish = findViewById(R.id.btn_finish);
        btnAddPhoto = findViewById(R.id.btn_add_photo);

        // Загрузка реквизитов автора для отображения
        loadOrderDetails(); 
        // Загрузка ставки мастера для автозаполнения
        loadMasterBid();

        // The button can be tapped before either load returns: an empty cost field is then
        // rejected, and an unset authorId means the author notice is skipped.
        btnFinish.setOnClickListener(v -> sendFinishRequest());
        btnAddPhoto.setOnClickListener(v -> Toast.makeText(this, "Выбор фото в разработке", Toast.LENGTH_SHORT).show());
    }

    /**
     * Looks for this order in one page of at most 100 orders from getOrders, passing null as the
     * first argument. On a match it stores the author id and title and, when requisites exist,
     * shows them and reveals the bid card. If the order isn't in that page or the call fails,
     * nothing is set and the card keeps its layout visibility.
     */
    private void loadOrderDetails() {
        ApiClient.orders().getOrders(null, 100, 0).enqueue(new Callback<OrdersListResponse>() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onResponse(@NonNull Call<OrdersListResponse> c, @NonNull Response<OrdersListResponse> r) {
                if (r.isSuccessful() && r.body() != null) {
                    for (OrderDto o : r.body().getOrders()) {
                        if (o.getId().equals(orderId)) {
                            authorId = o.getAuthorId();
                            orderTitle = o.getTitle();
                            if (tvAuthorRequisites != null && o.getRequisites() != null) {
                                tvAuthorRequisites.setText(o.getRequisites());
                                cardBidInfo.setVisibility(View.VISIBLE);
                                
                                // The amount line is written only when requisites exist, because
                                // it sits inside that branch; intValue truncates, so a bid of
                                // 1500.9 shows as 1500.
                                if (o.getBid() != null && o.getBid() > 0) {
                                    tvBidAmount.setText("Сумма к переводу: " + o.getBid().intValue() + " ₽");
                                }
                            }
                            break;
                        }
                    }
                }
            }
            @Override public void onFailure(@NonNull Call<OrdersListResponse> c, @NonNull Throwable t) {}
        });
    }

    /**
     * Prefills the final cost from the current user's profile bid, truncated to an integer: 2500.7
     * becomes "2500". A zero or negative bid, or a failed call, leaves the field as it is.
     */
    private void loadMasterBid() {
        ApiClient.user().getMyProfile().enqueue(new Callback<UserProfileResponse>() {
            @Override
            public void onResponse(@NonNull Call<UserProfileResponse> c, @NonNull Response<UserProfileResponse> r) {
                if (r.isSuccessful() && r.body() != null) {
                    double bid = r.body().getBid();
                    if (bid > 0) {
                        etFinalCost.setText(String.valueOf((int) bid));
                    }
                }
            }
            @Override public void onFailure(@NonNull Call<UserProfileResponse> c, @NonNull Throwable t) {}
        });
    }

    /**
     * Checks only that the trimmed cost text is non-empty; it is never parsed as a number, so it
     * goes into the report exactly as typed.
     */
    private void sendFinishRequest() {
        String costStr = etFinalCost.getText().toString().trim();
        if (TextUtils.isEmpty(costStr)) {
            Toast.makeText(this, "Введите сумму", Toast.LENGTH_SHORT).show();
            return;
        }



        // Disabled for the whole request so repeated taps can't send duplicate completions; both
        // failure paths enable it again.
        btnFinish.setEnabled(false);

        // 1. Завершаем заказ на сервере
        ApiClient.orders().completeOrder(orderId).enqueue(new Callback<OrderDto>() {
            @Override
            public void onResponse(@NonNull Call<OrderDto> c, @NonNull Response<OrderDto> r) {
                // Messages are sent only after the server accepts the completion; a rejected one
                // shows its HTTP code and sends nothing.
                if (r.isSuccessful()) {
                    // 2. Отправляем сообщение автору
                    sendClosureMessageToAuthor();
                } else {
                    btnFinish.setEnabled(true);
                    Toast.makeText(FinishOrderActivity.this, "Ошибка: " + r.code(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<OrderDto> c, @NonNull Throwable t) {
                btnFinish.setEnabled(true);
                Toast.makeText(FinishOrderActivity.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the form at send time, so edits made while the completion was in flight are included.
     * The author notice ignores its result and is skipped when authorId was never loaded. The
     * report to user 1 carries the order id, the title (blank if unknown), the cost, the rating
     * truncated to an integer (3.5 stars gives "3/5") and the comment only when it isn't empty.
     */
    private void sendClosureMessageToAuthor() {
        String finalCost = etFinalCost.getText().toString().trim();
        String comment = etComment.getText().toString().trim();
        float rating = ratingBar.getRating();
        
        if (authorId != null) {
            String text = "✅ МАСТЕР ВЫПОЛНИЛ ЗАКАЗ!\n" +
                    (orderTitle != null ? "Заказ: " + orderTitle + "\n" : "") +
                    "Статус: Ожидает вашего подтверждения и оценки.";
            
            ApiClient.chat().postPrivateMessage(new PostPrivateMessageRequest(authorId, text))
                    .enqueue(new Callback<PrivateChatMessageDto>() {
                @Override public void onResponse(Call<PrivateChatMessageDto> c, Response<PrivateChatMessageDto> r) {}
                @Override public void onFailure(Call<PrivateChatMessageDto> c, Throwable t) {}
            });
        }

        // Также отправляем отчет администратору (ID 1)
        StringBuilder dataText = new StringBuilder();
        dataText.append("📊 ОТЧЕТ МАСТЕРА (Завершение)\n");
        dataText.append("Заказ: #").append(orderId).append(" ").append(orderTitle != null ? orderTitle : "").append("\n");
        dataText.append("Итоговая сумма: ").append(finalCost).append(" ₽\n");
        dataText.append("Оценка автору: ").append((int)rating).append("/5\n");
        if (!comment.isEmpty()) dataText.append("Комментарий: ").append(comment);
        
        ApiClient.chat().postPrivateMessage(new PostPrivateMessageRequest(1L, dataText.toString()))
                .enqueue(new Callback<PrivateChatMessageDto>() {
            // handleSuccess runs on both outcomes, so once the order is completed on the server
            // the screen closes even if the report was not delivered.
            @Override public void onResponse(Call<PrivateChatMessageDto> c, Response<PrivateChatMessageDto> r) { handleSuccess(); }
            @Override public void onFailure(Call<PrivateChatMessageDto> c, Throwable t) { handleSuccess(); }
        });
    }

    private void handleSuccess() {
        Toast.makeText(this, "Заказ завершен", Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Author of this order as found by loadOrderDetails; stays null until that lookup matches the
     * order.
     */
    private Long authorId;
}
