package com.elrito.bukurekeningonline;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

/**
 * Shows the photo of one record from the backend: the "slug" extra names the kind ("journal" or
 * "transfer") and the "id" extra, a String, the record.
 */
public class PhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        img_photo = findViewById(R.id.img_photo);
        String url = getResources().getString(R.string.api_dev) + "/api/photo/"
                + getIntent().getExtras().getString("slug") + "/" + getIntent().getExtras().getString("id");
        Picasso.get().load(url).into(img_photo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    ImageView img_photo;
}
