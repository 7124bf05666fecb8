package com.dranotec.snowjun.bookstore.book_shelf
