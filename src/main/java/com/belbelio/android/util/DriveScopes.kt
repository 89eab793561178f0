package com.belbelio.android.util

// Permite crear y acceder solo a los archivos que tu app cree
const val SCOPE = "https://www.googleapis.com/auth/drive.file"
