package amo.castie.dlna.upnp;

import androidx.appcompat.app.AppCompatActivity;

/** The screen that a download's notification opens. */
public class file_activity extends AppCompatActivity {
}
