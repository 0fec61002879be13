package com.nornevik.login

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.nornevik.databinding.ActivityLoginBinding

/**
 * The launcher: hosts the login navigation graph, which starts on the sign-up screen.
 */
class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding

    /**
     * This only inflates the layout. Its navigation host drives every login screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }
}
