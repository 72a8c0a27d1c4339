ATTACH DATABASE demo '
user=sa
password=secret
';
