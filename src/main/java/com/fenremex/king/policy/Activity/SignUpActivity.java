package com.fenremex.king.policy.Activity;

import androidx.appcompat.app.AppCompatActivity;

/** The sign-up screen that MainActivity.SignUp opens. */
public class SignUpActivity extends AppCompatActivity {
}
