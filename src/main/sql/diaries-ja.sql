-- The Japanese database differs from diaries.sql only in the sample's words.
UPDATE diarybooks SET title = 'サンプル日記' WHERE globalid = '0000000000000000_0000000000000000_0000000000000000__10000001';
UPDATE diarypage_words SET word = 'スクラップブックへようこそ！' WHERE diarypageid = '0000000000000000_0000000000000000_0000000000000000__20000001';
