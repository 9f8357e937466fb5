/*
 * Collects a new order's fields, sends them to the orders API and, once the order is created,
 * posts a summary message to the chat and closes. onCreate binds the views, then the setup methods
 * attach a phone mask, address suggestions from the platform Geocoder, a car brand list, cost and
 * bid type choices, and tag chips that append hashtags to the description. Geocoding runs on
 * worker threads. When the address field loses focus, the coordinates found are stored in two
 * volatile fields that publishOrder later reads on the UI thread. publishOrder validates the
 * input, turns the choices into numeric codes and calls postToChatAsBot only after a successful
 * create response.
 */
package com.dordavo.dordavo78.ui.orders;

import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.network.ApiClient;
import com.dordavo.dordavo78.network.model.ChatMessageDto;
import com.dordavo.dordavo78.network.model.CreateOrderRequest;
import com.dordavo.dordavo78.network.model.OrderDto;
import com.dordavo.dordavo78.network.model.PostChatMessageRequest;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddOrderActivity extends AppCompatActivity {

    private AutoCompleteTextView etAddress, etCar, spinnerCostType, spinnerBidType;
    private TextInputEditText etDescription, etPhone, etCostMin, etCostMax, etBidValue;
    private TextInputLayout tilCostMin, tilCostMax, tilBidValue;
    private ChipGroup tagGroup;
    private SwitchMaterial switchFirst, switchClosest;
    private View btnPublish;
    
    /**
     * Zero means no coordinates have been found yet. The fields are volatile because a geocoding
     * thread writes them and the UI thread reads them. A result of exactly 0 degrees is also sent
     * as null.
     */
    private volatile double currentLat = 0.0;
    private volatile double currentLon = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_order);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        etAddress = findViewById(R.id.et_address);
        etCar = findViewById(R.id.et_car);
        etDescription = findViewById(R.id.et_description);
        etPhone = findViewById(R.id.et_phone);
        
        spinnerCostType = findViewById(R.id.spinner_cost_type);
        spinnerBidType = findViewById(R.id.spinner_bid_type);
        etCostMin = findViewById(R.id.et_cost_min);
        etCostMax = findViewById(R.id.et_cost_max);
        etBidValue = findViewById(R.id.et_bid_value);
        tilCostMin = findViewById(R.id.til_cost_min);
        tilCostMax = findViewById(R.id.til_cost_max);
        tilBidValue = findViewById(R.id.til_bid_value);
        
        tagGroup = findViewById(R.id.tag_group);
        switchFirst = findViewById(R.id.switch_give_first);
        switchClosest = findViewById(R.id.switch_give_closest);
        btnPublish = findViewById(R.id.btn_publish);

        setupPhoneMask();
        setupAddressAutocomplete();
        setupCarAutocomplete();
        setupCostAndBidSpinners();
        setupTags();

        btnPublish.setOnClickListener(v -> publishOrder());
    }

    private void setupPhoneMask() {
        etPhone.addTextChangedListener(new TextWatcher() {
            // Guards against reentry: the setText call below fires this watcher again, and the
            // flag makes that nested call return at once instead of reformatting endlessly.
            private boolean isUpdating = false;
            private final String prefix = "+7 ";

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating) return;

                // Only digits are kept, then one leading 7 or 8 is dropped, so the 7 of the prefix
                // is not counted again on each reformat. For example, "+7 (92" gives "792", then
                // "92", which is shown again as "+7 (92".
                String raw = s.toString().replaceAll("\\D", "");
                
                if (raw.startsWith("7") || raw.startsWith("8")) {
                    raw = raw.substring(1);
                }
                
                if (raw.length() > 10) {
                    raw = raw.substring(0, 10);
                }

                // The output grows as the groups fill. Ten digits "9211234567" become "+7 (921)
                // 123-45-67", four digits "9211" become "+7 (921) 1", and no digits leave only "+7
                // ".
                StringBuilder formatted = new StringBuilder(prefix);
                int len = raw.length();

                if (len > 0) {
                    formatted.append("(");
                    if (len <= 3) {
                        formatted.append(raw);
                    } else {
                        formatted.append(raw, 0, 3).append(") ");
                        if (len <= 6) {
                            formatted.append(raw.substring(3));
                        } else {
                            formatted.append(raw, 3, 6).append("-");
                            if (len <= 8) {
                                formatted.append(raw.substring(6));
                            } else {
                                formatted.append(raw, 6, 8).append("-").append(raw.substring(8));
                            }
                        }
                    }
                }

                isUpdating = true;
                etPhone.setText(formatted.toString());
                // The cursor moves to the end because the formatted text can be longer or shorter
                // than what was typed.
                etPhone.setSelection(formatted.length());
                isUpdating = false;
            }
        });
    }

    private void setupCostAndBidSpinners() {
        String[] costTypes = {
            getString(R.string.order_cost_fix), 
            getString(R.string.order_cost_master), 
            getString(R.string.order_cost_from), 
            getString(R.string.order_cost_from_to)
        };
        ArrayAdapter<String> costAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, costTypes);
        spinnerCostType.setAdapter(costAdapter);
        // Passing false sets the initial text without filtering or opening the dropdown.
        spinnerCostType.setText(costTypes[0], false);
        
        // Choices are identified by comparing their display text with the string resources. The
        // max field shows only for the from/to type, and the min field is hidden only for the
        // master search. The min field's hint reads "from" for the two ranged types and shows the
        // price label otherwise.
        spinnerCostType.setOnItemClickListener((parent, view, position, id) -> {
            String selected = costTypes[position];
            tilCostMax.setVisibility(selected.equals(getString(R.string.order_cost_from_to)) ? View.VISIBLE : View.GONE);
            tilCostMin.setVisibility(selected.equals(getString(R.string.order_cost_master)) ? View.GONE : View.VISIBLE);
            
            if (selected.equals(getString(R.string.order_cost_master))) {
                tilCostMin.setHint(getString(R.string.order_label_price));
            } else if (selected.equals(getString(R.string.order_cost_from)) || selected.equals(getString(R.string.order_cost_from_to))) {
                tilCostMin.setHint(getString(R.string.order_cost_from));
            } else {
                tilCostMin.setHint(getString(R.string.order_label_price));
            }
        });

        String[] bidTypes = {getString(R.string.order_bid_rub), getString(R.string.order_bid_percent)};
        ArrayAdapter<String> bidAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, bidTypes);
        spinnerBidType.setAdapter(bidAdapter);
        spinnerBidType.setText(bidTypes[0], false);
    }

    private void setupCarAutocomplete() {
        String[] brands = {
            "Acura", "Alfa Romeo", "Audi", "Avatr", "BAIC", "Bentley", "BMW", "BYD", "Cadillac", "Changan", "Chery", "Chevrolet", "Chrysler", "Citroen", 
            "Daewoo", "Datsun", "Dodge", "Dongfeng", "Exeed", "FAW", "Ferrari", "Fiat", "Ford", "GAC", "Geely", "Genesis", "Great Wall", "Haval", "Honda", 
            "Hongqi", "Hyundai", "Infiniti", "Iran Khodro", "Isuzu", "JAC", "Jaguar", "Jeep", "Jetour", "Jetta", "Kaiyi", "Kia", "LADA", "Lamborghini", 
            "Land Rover", "Lexus", "Lifan", "LiXiang", "Livan", "Maserati", "Maybach", "Mazda", "Mercedes-Benz", "MINI", "Mitsubishi", "Nio", "Nissan", "Omoda", 
            "Opel", "Peugeot", "Porsche", "Ravon", "Renault", "Rolls-Royce", "Saab", "SEAT", "Skoda", "Smart", "SsangYong", "Subaru", "Suzuki", "Tank", 
            "Tesla", "Toyota", "Volkswagen", "Volvo", "Voyah", "Zeekr", "Zotye", "ГАЗ", "ЗАЗ", "ИЖ", "Москвич", "УАЗ"
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, brands);
        etCar.setAdapter(adapter);
    }

    private void setupAddressAutocomplete() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        etAddress.setAdapter(adapter);

        etAddress.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Each change that leaves 3 or more characters starts a separate lookup thread.
                // Shorter text leaves the old suggestions in place.
                if (s.length() >= 3) {
                    fetchSuggestions(s.toString(), adapter);
                }
            }
        });

        // Coordinates are resolved once, when the field loses focus, not on every keystroke.
        etAddress.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                lookupLocation();
            }
        });
    }

    private void fetchSuggestions(String query, ArrayAdapter<String> adapter) {
        new Thread(() -> {
            Geocoder geocoder = new Geocoder(this, new Locale("ru", "RU"));
            try {
                // The city name is appended to narrow the search, and up to 5 matches are
                // requested. The Geocoder call blocks, which is why it runs off the UI thread.
                List<Address> addresses = geocoder.getFromLocationName(query + ", Санкт-Петербург", 5);
                if (addresses != null) {
                    List<String> suggestions = new ArrayList<>();
                    for (Address addr : addresses) {
                        String line = addr.getAddressLine(0);
                        if (line != null) {
                            // Country and city are stripped, so each suggestion shows only the
                            // local part of the address.
                            suggestions.add(cleanAddress(line));
                        }
                    }
                    // The adapter is changed only on the UI thread.
                    runOnUiThread(() -> {
                        // An answer for text the user has since changed is dropped.
                        if (!query.equals(etAddress.getText().toString())) return;
                        adapter.clear();
                        adapter.addAll(suggestions);
                        adapter.notifyDataSetChanged();
                    });
                }
            } catch (IOException e) {
                Log.e("AddOrder", "Autocomplete error", e);
            }
        }).start();
    }

    private void lookupLocation() {
        String address = etAddress.getText().toString();
        // Text shorter than 5 characters keeps the previous coordinates. A lookup that finds
        // nothing or throws also leaves them unchanged.
        if (address.length() < 5) return;
        Geocoder geocoder = new Geocoder(this, new Locale("ru", "RU"));
        new Thread(() -> {
            try {
                List<Address> addresses = geocoder.getFromLocationName(address, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    currentLat = addresses.get(0).getLatitude();
                    currentLon = addresses.get(0).getLongitude();
                }
            } catch (IOException e) {
                Log.e("AddOrder", "Geocoding error", e);
            }
        }).start();
    }

    private void setupTags() {
        // Only Chip children of the group get a listener. Any other child views are skipped.
        for (int i = 0; i < tagGroup.getChildCount(); i++) {
            View view = tagGroup.getChildAt(i);
            if (view instanceof Chip) {
                Chip chip = (Chip) view;
                chip.setOnClickListener(v -> {
                    String tagText = "#" + chip.getText().toString();
                    String current = etDescription.getText() != null ? etDescription.getText().toString() : "";
                    // Each tag is added at most once. If the description already contains "#" plus
                    // the chip text anywhere, the click does nothing. Otherwise, for a chip "A"
                    // and the text "x", the description becomes "x #A", and an empty description
                    // becomes "#A".
                    if (!current.contains(tagText)) {
                        etDescription.setText(current.isEmpty() ? tagText : current + " " + tagText);
                        etDescription.setSelection(etDescription.getText().length());
                    }
                });
            }
        }
    }

    private void publishOrder() {
        // The address is cleaned the same way as the suggestions, so the city and country
        // fragments are not sent to the server.
        String address = cleanAddress(etAddress.getText().toString().trim());
        String car = etCar.getText().toString().trim();
        String description = etDescription.getText().toString().trim();
        String phoneInput = etPhone.getText().toString().trim();
        String phone = phoneInput.replaceAll("\\D", "");
        
        // A complete masked number carries 11 digits (the prefix 7 plus ten), so fewer digits
        // means the phone is unfinished. The number is sent with that leading 7.
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(car) || TextUtils.isEmpty(description) || phone.length() < 11) {
            Toast.makeText(this, R.string.order_error_fields, Toast.LENGTH_SHORT).show();
            return;
        }

        // Requisites are read from local preferences and sent with every order. If none were
        // saved, an empty string is sent.
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        String requisites = prefs.getString("user_requisites", "");

        String costTypeStr = spinnerCostType.getText().toString();
        String bidTypeStr = spinnerBidType.getText().toString();
        String costMinStr = etCostMin.getText().toString().trim();
        String costMaxStr = etCostMax.getText().toString().trim();
        String bidValueStr = etBidValue.getText().toString().trim();

        // An empty min or bid is sent as 0. An empty max is sent as null. A comma reads as the
        // decimal point; a lone separator is refused.
        double costMin, bidVal;
        Double costMax;
        try {
            // For example, "1500,5" is parsed as 1500.5, while a lone "," becomes "." and throws,
            // which shows the error toast and stops publishing.
            costMin = costMinStr.isEmpty() ? 0 : Double.parseDouble(costMinStr.replace(',', '.'));
            costMax = costMaxStr.isEmpty() ? null : Double.parseDouble(costMaxStr.replace(',', '.'));
            bidVal = bidValueStr.isEmpty() ? 0 : Double.parseDouble(bidValueStr.replace(',', '.'));
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Неверная сумма", Toast.LENGTH_SHORT).show();
            return;
        }

        // Тип стоимости: 0 — фикс, 1 — от, 2 — от/до, 3 — поиск мастера
        int costType = 0; 
        int costIsFrom = 0;
        // The "from" type is the only one that sets costIsFrom to 1. Text matching none of the
        // three named types keeps code 0.
        if (costTypeStr.equals(getString(R.string.order_cost_master))) costType = 3; 
        else if (costTypeStr.equals(getString(R.string.order_cost_from))) { costType = 1; costIsFrom = 1; }
        else if (costTypeStr.equals(getString(R.string.order_cost_from_to))) costType = 2;
        // The max field is only hidden for the other types, so a value left in it is not sent.
        if (costType != 2) costMax = null;

        // The bid counts as a percentage when the selected bid type text contains a percent sign.
        int bidIsPercent = bidTypeStr.contains("%") ? 1 : 0;

        // Красивая строка стоимости для чата
        String prettyCost;
        // The display strings use the typed text, not the parsed numbers, so "1500,5" keeps its
        // comma. For example, from/to with 1000 and 2000 gives the "from" label, 1000, the
        // lowercased from/to label, 2000 and "руб.".
        if (costTypeStr.equals(getString(R.string.order_cost_master))) {
            prettyCost = getString(R.string.order_cost_master);
        } else if (costTypeStr.equals(getString(R.string.order_cost_from))) {
            prettyCost = getString(R.string.order_cost_from) + " " + costMinStr + " руб.";
        } else if (costTypeStr.equals(getString(R.string.order_cost_from_to))) {
            prettyCost = getString(R.string.order_cost_from) + " " + costMinStr + " " + getString(R.string.order_cost_from_to).toLowerCase() + " " + costMaxStr + " руб.";
        } else {
            prettyCost = costMinStr + " руб.";
        }
        
        String prettyBid = bidValueStr + (bidIsPercent == 1 ? "%" : " руб.");

        // The button stays disabled while the request runs. It is enabled again only when the
        // create call fails, because the success path ends in finish.
        btnPublish.setEnabled(false);

        // Delivery mode is "closest" when that switch is on and "first" otherwise. A coordinate
        // equal to 0, including one never looked up, is sent as null.
        CreateOrderRequest req = new CreateOrderRequest(
            car, address, description, costMin, costMax, costType, costIsFrom,
            bidVal, bidIsPercent, phone, switchClosest.isChecked() ? "closest" : "first",
            currentLat != 0 ? currentLat : null, currentLon != 0 ? currentLon : null,
            requisites
        );

        ApiClient.orders().createOrder(req).enqueue(new Callback<OrderDto>() {
            @Override
            public void onResponse(@NonNull Call<OrderDto> call, @NonNull Response<OrderDto> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The chat message receives the formatted phone text rather than the
                    // digits-only one, so the masking in postToChatAsBot works on the displayed
                    // layout.
                    postToChatAsBot(response.body().getId(), car, address, description, prettyCost, prettyBid, phoneInput);
                } else {
                    btnPublish.setEnabled(true);
                    String errorMsg = "HTTP " + response.code();
                    // The error body text is appended to the HTTP code when it can be read. If
                    // reading fails, only the code is shown.
                    try { if (response.errorBody() != null) errorMsg += "\n" + response.errorBody().string(); } catch (IOException ignored) {}
                    new AlertDialog.Builder(AddOrderActivity.this).setTitle(R.string.common_error_server).setMessage(errorMsg).setPositiveButton("OK", null).show();
                }
            }
            @Override
            public void onFailure(@NonNull Call<OrderDto> call, @NonNull Throwable t) {
                btnPublish.setEnabled(true);
                Toast.makeText(AddOrderActivity.this, R.string.common_error_network, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void postToChatAsBot(long id, String car, String address, String description, String cost, String bid, String phone) {
        // Text longer than 10 characters loses its last 5, which are replaced by "**-**". For
        // example, "+7 (921) 123-45-67" becomes "+7 (921) 123-**-**". Shorter text is shown whole.
        String maskedPhone = phone.length() > 10 ? phone.substring(0, phone.length() - 5) + "**-**" : phone;
        
        // В шаблон передаются уже отформатированные строки
        String msg = getString(R.string.order_bot_msg_format, id, car, address, cost, bid, maskedPhone, description);
        
        // Any response, including an HTTP error, counts as success here: it shows the toast, sets
        // RESULT_OK and finishes. A network failure closes the screen without a result, even
        // though the order was already created.
        ApiClient.chat().postMessage(new PostChatMessageRequest(msg)).enqueue(new Callback<ChatMessageDto>() {
            @Override
            public void onResponse(@NonNull Call<ChatMessageDto> call, @NonNull Response<ChatMessageDto> response) {
                Toast.makeText(AddOrderActivity.this, R.string.order_published_toast, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            }
            @Override
            public void onFailure(@NonNull Call<ChatMessageDto> call, @NonNull Throwable t) { finish(); }
        });
    }

    private String cleanAddress(String raw) {
        if (raw == null) return "";
        // Each country and city fragment is removed wherever it appears, with the comma on either
        // side. A null input gives an empty string, and the result is trimmed.
        return raw.replace(", Россия", "")
                  .replace("Россия, ", "")
                  .replace(", Санкт-Петербург", "")
                  .replace("Санкт-Петербург, ", "")
                  .trim();
    }
}
