<!-- Stand-in server sample page. -->
<html><head><title>Emergency</title></head><body><h1>TEL:5550100</h1><p>Your emergency contact.</p></body></html>
