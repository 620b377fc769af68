<!-- Stand-in server sample page. -->
<html><head><title>Forgot Password</title></head><body><h1>Reset your password</h1></body></html>
